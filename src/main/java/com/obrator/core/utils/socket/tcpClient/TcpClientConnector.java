/*
 * Opens a Netty client connection to a host and port and puts the given TcpClientHandler behind a
 * length-prefix codec. Each outbound message gets a little-endian length header, and inbound bytes
 * are split into whole messages with that header stripped. connectSync waits for the connection
 * while connectAsync returns at once; both go through connect, which records the address, makes a
 * new event loop group and keeps the channel. disconnect closes that channel and shuts the group
 * down, clearing both so connect can run again.
 */
package com.obrator.core.utils.socket.tcpClient;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.nio.ByteOrder;

/**
 * Connects a TcpClientHandler to a server framed like the TCP transport: a little-endian length
 * header of headerSize bytes before every message, both ways.
 */
public class TcpClientConnector {

    private final TcpClientHandler handler;
    private final TcpClientConfig config;

    private EventLoopGroup group;
    private Channel channel;
    private String host;
    private int port;

    public TcpClientConnector(TcpClientHandler handler, TcpClientConfig config) {
        this.handler = handler;
        // A null config falls back to a default TcpClientConfig, so config is never null below.
        this.config = config != null ? config : new TcpClientConfig();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Blocks until connected; a failed connection is thrown.
     */
    public void connectSync(String host, int port) {
        connect(host, port).syncUninterruptibly();
    }

    public void connectAsync(String host, int port) {
        connect(host, port);
    }

    private ChannelFuture connect(String host, int port) {
        this.host = host;
        this.port = port;
        int headerSize = config.getHeaderSize();

        // Each connect creates its own group; disconnect is what shuts it down.
        group = new NioEventLoopGroup(config.getThreadNumber());
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, config.isKeepAlive())
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ChannelPipeline pipeline = ch.pipeline();
                        pipeline.addLast(new LengthFieldPrepender(ByteOrder.LITTLE_ENDIAN, headerSize, 0, false));
                        // The frame limit is 128 * 1024 = 131072 bytes, checked as soon as the
                        // length is read (failFast). Stripping headerSize bytes means the handler
                        // sees only the payload: with headerSize 2, the bytes 05 00 followed by
                        // five bytes reach it as those five bytes.
                        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 128 * 1024,
                                0, headerSize, 0, headerSize, true));
                        pipeline.addLast(handler);
                    }
                });

        ChannelFuture future = bootstrap.connect(host, port);
        // The channel is kept before the connect completes, so disconnect can close an attempt
        // that is still pending.
        channel = future.channel();
        return future;
    }

    public void disconnect() {
        if (channel != null) {
            channel.close().syncUninterruptibly();
            channel = null;
        }
        if (group != null) {
            group.shutdownGracefully();
            group = null;
        }
    }
}
