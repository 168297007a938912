/*
 * Wraps one scheduled thread pool whose core size comes from the server config's scheduler thread
 * number. The pool is created in the constructor and handed out as is by its getter.
 */
package com.obrator.core.scheduler;

import com.obrator.bean.annotation.BeanComponent;
import com.obrator.core.config.ServerConfig;

import java.util.concurrent.ScheduledThreadPoolExecutor;

@BeanComponent
public class SchedulerService {

    private ScheduledThreadPoolExecutor schedulerThreadGroup;

    public SchedulerService(ServerConfig serverConfig) {
        this.schedulerThreadGroup = new ScheduledThreadPoolExecutor(serverConfig.getSchedulerThreadNumber());
    }

    public ScheduledThreadPoolExecutor getSchedulerThreadGroup() {
        return schedulerThreadGroup;
    }
}
