/*
 * Shared lifecycle for every protocol listener: a subclass supplies the Netty bootstrap and a
 * startup hook, while start binds it and stop closes it. setHandlerRegistry must be called before
 * start, because subclasses read handlerRegistry while building the bootstrap. channelGroup
 * collects the bound channels so stop can close them all in one call.
 */
package com.obrator.core.transporter;

import com.obrator.core.config.NetworkConfig;
import com.obrator.core.config.ServerConfig;
import com.obrator.core.registry.IHandlerRegistry;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.ChannelGroupFuture;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

public abstract class AbstractTransporter {

    protected ServerConfig serverConfig;
    protected NetworkConfig networkConfig;

    protected int port;

    protected IHandlerRegistry handlerRegistry;

    protected final ChannelGroup channelGroup = new DefaultChannelGroup("CHANNELS", GlobalEventExecutor.INSTANCE);

    public AbstractTransporter(ServerConfig serverConfig, int port) {
        this.serverConfig = serverConfig;
        this.networkConfig = serverConfig.getNetwork();
        this.port = port;
    }

    public void setHandlerRegistry(IHandlerRegistry handlerRegistry) {
        this.handlerRegistry = handlerRegistry;
    }

    public void start(EventLoopGroup bossGroup, EventLoopGroup workerGroup) throws Exception {

        // bind(...).sync() blocks until the port is bound and throws if binding fails, so
        // onStartup runs only after a successful bind.
        AbstractBootstrap bootstrap = bootstrap(bossGroup, workerGroup);
        Channel serverChannel = bootstrap
                .bind(port)
                .sync()
                .channel();

        channelGroup.add(serverChannel);
        onStartup();
    }

    public void stop() throws Exception {
        ChannelGroupFuture future = channelGroup.close();
        // Waits until every channel in the group has finished closing.
        future.await();
    }

    protected abstract AbstractBootstrap bootstrap(EventLoopGroup bossGroup, EventLoopGroup workerGroup);

    protected abstract void onStartup();
}
