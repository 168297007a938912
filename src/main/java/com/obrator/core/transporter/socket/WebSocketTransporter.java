/*
 * Serves the socket handlers over WebSocket at path /ws on the configured port. A connection
 * starts as HTTP and is upgraded by the protocol handler. From then on its frames are turned into
 * byte buffers for a SocketDispatcher built from the socket registry, the same dispatcher type the
 * TCP transporter uses. A connection limit and an all-idle timeout apply to every connection, and
 * onStartup only logs the port.
 */
package com.obrator.core.transporter.socket;

import com.obrator.core.config.ServerConfig;
import com.obrator.core.constants.NetConstants;
import com.obrator.core.dispatcher.socket.SocketDispatcher;
import com.obrator.core.dispatcher.socket.codec.ByteBufToWebSocketFrameEncoder;
import com.obrator.core.dispatcher.socket.codec.MessageDecoder;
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
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTransporter extends AbstractTransporter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Both are created once in the constructor and added to every connection's pipeline, so all
     * channels share one instance of each.
     */
    private SocketConnectionLimitHandler connectionLimitHandler;
    private LoggingHandler loggingHandler;

    public WebSocketTransporter(ServerConfig serverConfig, int port) {
        super(serverConfig, port);
        this.connectionLimitHandler = new SocketConnectionLimitHandler(networkConfig.getMaxConnection());
        this.loggingHandler = new LoggingHandler(networkConfig.getLogLevel());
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

            // The encoder and dispatcher are made once per bootstrap call and shared by every
            // connection, unlike the handlers created with new inside initChannel; the dispatcher
            // cast needs a SocketHandlerRegistry set before start.
            ByteBufToWebSocketFrameEncoder encoder = new ByteBufToWebSocketFrameEncoder();
            SocketDispatcher dispatcher = new SocketDispatcher(serverConfig, (SocketHandlerRegistry) handlerRegistry);

            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                // Order from the head is: logging, connection limit, HTTP codec, aggregator,
                // compression, WebSocket protocol, idle timer, encoder, decoder, dispatcher. Inbound
                // data passes them in that order, and outbound writes pass them in reverse. The
                // idle handler fires only on all-idle, in seconds.
                ChannelPipeline pipeline = ch.pipeline();

                // Logging sits ahead of the HTTP codec, so it records raw bytes, including the
                // upgrade request.
                if (networkConfig.isEnableLog()) {
                    pipeline.addLast(loggingHandler);
                }

                //Declare number max connection allowed
                pipeline.addLast(connectionLimitHandler);

                // HttpServerCodec and the aggregator handle the upgrade request, which is capped
                // at 104857600 bytes (100 × 1024 × 1024).
                pipeline.addLast(new HttpServerCodec());
                pipeline.addLast(new HttpObjectAggregator(104857600));
                // Outbound, the dispatcher's writes reach the encoder first and then pass the
                // protocol and compression handlers on the way to the HTTP codec. The compression
                // handler can negotiate an extension only because the protocol handler is created
                // with extensions allowed.
                pipeline.addLast(new WebSocketServerCompressionHandler());
                // Upgrade path "/ws", no subprotocols, extensions allowed.
                pipeline.addLast(new WebSocketServerProtocolHandler("/ws", null, true));

                //Declare all idle timeout
                pipeline.addLast(new IdleStateHandler(0, 0, networkConfig.getIdleTimeOut()));

                //Encoder
                pipeline.addLast(encoder);

                // Frames reach the dispatcher as their ByteBuf content
                pipeline.addLast(new MessageDecoder());

                //Handle received message
                pipeline.addLast(dispatcher);
            }
        });

        return bootstrap;
    }

    @Override
    protected void onStartup() {
        logger.info("Websocket transporter is listening on port {}", port);
    }
}
