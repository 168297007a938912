/*
 * Serves HTTP on the configured port. Each accepted connection gets a pipeline that optionally
 * logs, decodes requests and encodes responses, and joins a request into one full message. It then
 * applies CORS for any origin and passes the message to a single HttpDispatcher built from the
 * HTTP handler registry. onStartup only logs the port.
 */
package com.obrator.core.transporter.http;

import com.obrator.core.config.ServerConfig;
import com.obrator.core.constants.NetConstants;
import com.obrator.core.dispatcher.http.HttpDispatcher;
import com.obrator.core.registry.http.HttpHandlerRegistry;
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
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.cors.CorsConfigBuilder;
import io.netty.handler.codec.http.cors.CorsHandler;
import io.netty.handler.logging.LoggingHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTransporter extends AbstractTransporter {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private LoggingHandler loggingHandler;

    public HttpTransporter(ServerConfig serverConfig, int port) {
        super(serverConfig, port);
        // One LoggingHandler instance is created here and added to every connection's pipeline.
        loggingHandler = new LoggingHandler(networkConfig.getLogLevel());
    }

    @Override
    protected ServerBootstrap bootstrap(EventLoopGroup bossGroup, EventLoopGroup workerGroup) {
        ServerBootstrap bootstrap = new ServerBootstrap();
        // bossGroup accepts connections and workerGroup serves them; child options apply to each
        // accepted socket, turning Nagle off and closing a connection fully once the peer
        // half-closes it.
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

            // Built once when bootstrap runs, so handlerRegistry must already be set, and shared
            // by all connections; the cast throws if the registry is not an HttpHandlerRegistry.
            HttpDispatcher dispatcher = new HttpDispatcher(serverConfig, (HttpHandlerRegistry) handlerRegistry);

            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                ChannelPipeline pipeline = ch.pipeline();

                if (networkConfig.isEnableLog()) {
                    pipeline.addLast(loggingHandler);
                }

                pipeline.addLast(new HttpRequestDecoder());
                pipeline.addLast(new HttpResponseEncoder());
                // Caps an aggregated request at 104857600 bytes, which is 100 × 1024 × 1024, or
                // 100 MiB.
                pipeline.addLast(new HttpObjectAggregator(104857600));
                pipeline.addLast(new CorsHandler(CorsConfigBuilder.forAnyOrigin().build()));
                // Added with workerGroup as its executor group, so the dispatcher's callbacks run
                // on an executor taken from workerGroup, not necessarily on the channel's own
                // event loop.
                pipeline.addLast(workerGroup, dispatcher);
            }
        });

        return bootstrap;
    }

    @Override
    protected void onStartup() {
        logger.info("HTTP transporter is listening on port {}", port);
    }
}
