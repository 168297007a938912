/*
 * Receives datagrams on one UDP port through several channels bound to that same port. start
 * replaces the base version. It builds a fresh Bootstrap and binds it once per listener thread,
 * adding each channel to channelGroup so stop closes them all. onStartup runs once after every
 * bind has succeeded. Each channel's pipeline is optional logging followed by a DatagramDispatcher
 * built from the socket registry.
 */
package com.obrator.core.transporter.socket;

import com.obrator.core.config.ServerConfig;
import com.obrator.core.constants.NetConstants;
import com.obrator.core.dispatcher.socket.DatagramDispatcher;
import com.obrator.core.registry.socket.SocketHandlerRegistry;
import com.obrator.core.transporter.AbstractTransporter;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.logging.LoggingHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpTransporter extends AbstractTransporter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private LoggingHandler loggingHandler;
    private int numberListenerThread;

    public UdpTransporter(ServerConfig serverConfig, int port, int numberListenerThread) {
        super(serverConfig, port);
        loggingHandler = new LoggingHandler(networkConfig.getLogLevel());

        // A positive count is used as given; zero or a negative value falls back to twice the
        // available processors, so 4 cores give 8 channels.
        if (numberListenerThread > 0) {
            this.numberListenerThread = numberListenerThread;
        } else {
            this.numberListenerThread = Runtime.getRuntime().availableProcessors() * 2;
        }
    }

    @Override
    protected Bootstrap bootstrap(EventLoopGroup bossGroup, EventLoopGroup workerGroup) {
        Bootstrap bootstrap = new Bootstrap();
        // Every datagram channel is registered on bossGroup, with no accept step or child
        // pipeline. SO_REUSEADDR lets the later binds in start share the port already held by the
        // first.
        bootstrap.group(bossGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .option(ChannelOption.SO_SNDBUF, NetConstants.BUFFER_SIZE)
                .option(ChannelOption.SO_RCVBUF, NetConstants.BUFFER_SIZE)
                .option(ChannelOption.SO_REUSEADDR, true);

        bootstrap.handler(new ChannelInitializer<DatagramChannel>() {

            // Each call to bootstrap makes a new initializer and therefore a new dispatcher, so
            // each bound channel has its own DatagramDispatcher.
            DatagramDispatcher dispatcher = new DatagramDispatcher(serverConfig, (SocketHandlerRegistry) handlerRegistry);

            @Override
            protected void initChannel(DatagramChannel ch) throws Exception {
                ChannelPipeline pipeline = ch.pipeline();

                if (networkConfig.isEnableLog()) {
                    pipeline.addLast(loggingHandler);
                }

                //Handle received message
                pipeline.addLast(dispatcher);
            }
        });

        return bootstrap;
    }

    @Override
    public void start(EventLoopGroup bossGroup, EventLoopGroup workerGroup) throws Exception {
        logger.info("UDP transporter binding {} threads to port={}", numberListenerThread, port);

        // Binds run one after another and each sync blocks; a failure throws, leaving earlier
        // channels bound in channelGroup.
        for (int i = 0; i < numberListenerThread; i++) {
            Bootstrap bootstrap = bootstrap(bossGroup, workerGroup);
            Channel serverChannel = bootstrap
                    .bind(port)
                    .sync()
                    .channel();
            channelGroup.add(serverChannel);
        }

        onStartup();
    }

    @Override
    protected void onStartup() {
        logger.info("UDP transporter is listening on port={}", port);
    }
}
