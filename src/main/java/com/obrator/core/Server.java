/*
 * Boots the application: it starts the bean container, takes ServerConfig and the scheduler from
 * it, and builds Netty boss and worker event loop groups sized from that config. It then
 * initialises the transports and, only for the protocols they support, the HTTP and socket handler
 * registries, and finally starts the transports on those groups. Each constructor call stores the
 * new Server in a static field, so other code can reach its registries and groups through
 * Instance(). stop() only acts while isStarted is true, and a second start() while running throws.
 */
package com.obrator.core;

import com.obrator.bean.BeanContainer;
import com.obrator.core.config.ServerConfig;
import com.obrator.core.registry.http.HttpHandlerRegistry;
import com.obrator.core.registry.socket.SocketHandlerRegistry;
import com.obrator.core.scheduler.SchedulerService;
import com.obrator.core.transporter.TransporterController;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class Server {
    /**
     * Overwritten by every constructor call, so Instance() returns the most recently built Server,
     * or null before any is built.
     */
    private static Server instance;

    public static Server Instance() {
        return instance;
    }

    private ServerConfig serverConfig;
    private EventLoopGroup bossThreadGroup;
    private EventLoopGroup workerThreadGroup;
    /**
     * Taken from SchedulerService rather than created here, yet stop() shuts it down too.
     */
    private ScheduledThreadPoolExecutor schedulerThreadGroup;

    private BeanContainer beanContainer = new BeanContainer();
    private TransporterController transporterController = new TransporterController();
    private SocketHandlerRegistry socketHandlerRegistry = new SocketHandlerRegistry();
    private HttpHandlerRegistry httpHandlerRegistry = new HttpHandlerRegistry();

    private boolean isStarted = false;

    public Server() {
        instance = this;
    }

    public static void main(String[] args) throws Exception {
        new Server().start();
    }

    public void start() throws Exception {
        if (isStarted)
            throw new IllegalStateException("Server is already running!");

        beanContainer.start();

        serverConfig = beanContainer.getComponent(ServerConfig.class);
        // Thread counts of 0 in the config become processor-based values through the getters, e.g.
        // 8 processors gives 4 boss threads and 16 worker threads.
        bossThreadGroup = new NioEventLoopGroup(serverConfig.getBossThreadNumber());
        workerThreadGroup = new NioEventLoopGroup(serverConfig.getWorkerThreadNumber());
        schedulerThreadGroup = beanContainer.getComponent(SchedulerService.class).getSchedulerThreadGroup();

        // Runs outside the try block below, so an exception here reaches the caller without
        // passing through stop().
        transporterController.init(serverConfig, this);

        // A registry is only initialised for a protocol a transport supports. With no transports
        // nothing starts, yet isStarted still becomes true.
        // A failure here, such as a port already in use, goes through stop(), which closes what
        // started and releases the groups above, before it is rethrown.
        try {
            if (!transporterController.isEmpty()) {
                if (transporterController.isSupportHttp())
                    httpHandlerRegistry.init(beanContainer);

                if (transporterController.isSupportSocket())
                    socketHandlerRegistry.init(beanContainer);

                transporterController.start(bossThreadGroup, workerThreadGroup);
            }
        } catch (Exception e) {
            // stop() does nothing unless isStarted is true, so the flag is set first; stop() then
            // resets it to false before the exception is rethrown.
            isStarted = true;
            stop();
            throw e;
        }

        isStarted = true;
    }

    public void stop() throws Exception {
        if (isStarted) {
            // Transports are stopped before their event loop groups are released.
            transporterController.stop();

            // shutdownGracefully returns a future that is not awaited here, so stop() can return
            // before the loops have finished.
            bossThreadGroup.shutdownGracefully();
            workerThreadGroup.shutdownGracefully();
            // shutdown() refuses new tasks but does not wait for running ones to end.
            schedulerThreadGroup.shutdown();

            isStarted = false;
        }
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public EventLoopGroup getBossThreadGroup() {
        return bossThreadGroup;
    }

    public EventLoopGroup getWorkerThreadGroup() {
        return workerThreadGroup;
    }

    public BeanContainer getBeanContainer() {
        return beanContainer;
    }

    public TransporterController getTransporterController() {
        return transporterController;
    }

    public SocketHandlerRegistry getSocketHandlerRegistry() {
        return socketHandlerRegistry;
    }

    public HttpHandlerRegistry getHttpHandlerRegistry() {
        return httpHandlerRegistry;
    }

    public boolean isStarted() {
        return isStarted;
    }
}
