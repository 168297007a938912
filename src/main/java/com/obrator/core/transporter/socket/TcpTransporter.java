/*
 * Serves a length-prefixed binary protocol over TCP. Incoming bytes are split into frames by a
 * little-endian length header of the configured size. The header is stripped and the payload goes
 * to a SocketDispatcher built from the socket registry, while outgoing messages get the same
 * header added back. A connection limit and an all-idle timeout sit in the same pipeline.
 */
package com.obrator.core.transporter.socket;

import com.obrator.core.config.ServerConfig;
import com.obrator.core.constants.NetConstants;
import com.obrator.core.dispatcher.socket.SocketDispatcher;
import com.obrator.core.handler.socket.support.SocketConnectionLimitHandler;
import com.obrator.core.registry.socket.SocketHandlerRegistry;
import com.obrator.core.transporter.AbstractTransporter;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpTransporter extends AbstractTransporter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These three handlers are created once per transporter and added to every connection's
     * pipeline, so one instance of each is shared by all channels.
     */
    private SocketConnectionLimitHandler connectionLimitHandler;
    private LengthFieldPrepender lengthFieldPrepender;
    private LoggingHandler loggingHandler;

    public TcpTransporter(ServerConfig serverConfig, int port) {
        super(serverConfig, port);
        connectionLimitHandler = new SocketConnectionLimitHandler(networkConfig.getMaxConnection());
        // The written length excludes the header itself, mirroring the decoder's length adjustment
        // of 0.
        lengthFieldPrepender = new LengthFieldPrepender(ByteOrder.LITTLE_ENDIAN, networkConfig.getHeaderSize(), 0, false);
        loggingHandler = new LoggingHandler(networkConfig.getLogLevel());
    }

    @Override
    protected ServerBootstrap bootstrap(EventLoopGroup bossGroup, EventLoopGroup workerGroup) {
        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .option(ChannelOption.SO_BACKLOG, NetConstants.MAX_PENDING_CONNECTION)
                .childOption(ChannelOption.SO_SNDBUF, NetConstants.BUFFER_SIZE)
                .childOption(ChannelOption.SO_RCVBUF, NetConstants.BUFFER_SIZE)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, networkConfig.isKeepAlive())
                .childOption(ChannelOption.ALLOW_HALF_CLOSURE, false);

        bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {

            // Created once and shared by all connections; it is built when bootstrap runs, so the
            // registry must be set before start.
            SocketDispatcher dispatcher = new SocketDispatcher(serverConfig, (SocketHandlerRegistry) handlerRegistry);

            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                // Inbound data passes logging, connection limit, frame decoder, idle timer and
                // dispatcher; the prepender is outbound only, so writes from the dispatcher reach
                // it on the way to the socket. The decoder reads a headerSize-byte little-endian
                // length at offset 0 and strips it: with a 2-byte header 05 00, five more bytes
                // are read and a 5-byte payload is passed on. A declared length over 131072 bytes
                // (128 × 1024) fails as soon as the header is read. A new decoder is made per
                // channel because it keeps partial-frame state.
                ChannelPipeline pipeline = ch.pipeline();

                if (networkConfig.isEnableLog()) {
                    pipeline.addLast(loggingHandler);
                }

                //Append message size when send to client
                pipeline.addLast(lengthFieldPrepender);
                //Declare number max connection allowed
                pipeline.addLast(connectionLimitHandler);

                //Decode received data
                pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 128 * 1024,
                        0, networkConfig.getHeaderSize(), 0, networkConfig.getHeaderSize(), true));

                //Declare all idle timeout
                pipeline.addLast(new IdleStateHandler(0, 0, networkConfig.getIdleTimeOut()));

                //Handle received message
                pipeline.addLast(dispatcher);
            }
        });

        return bootstrap;
    }

    @Override
    protected void onStartup() {
        logger.info("TCP transporter is listening on port {}", port);
    }
}
