package com.obrator.core.config;

import com.obrator.utils.StringUtils;

import io.netty.handler.logging.LogLevel;

/**
 * Field initialisers are the defaults. ServerConfig falls back to a fresh instance when no network
 * section is present.
 */
public class NetworkConfig {
    private int maxConnection = 100_000;
    private int idleTimeOut = 1800;
    private boolean keepAlive = true;
    private int headerSize = 2;
    private boolean enableLog = false;
    private String logLevel = null; // see more io.netty.handler.logging.LogLevel

    public int getMaxConnection() {
        return maxConnection;
    }

    public int getIdleTimeOut() {
        return idleTimeOut;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public LogLevel getLogLevel() {
        // Null or empty means INFO. Any other text must match a LogLevel constant name exactly, or
        // valueOf throws IllegalArgumentException.
        if (StringUtils.isNullOrEmpty(logLevel)) {
            return LogLevel.INFO;
        }
        return LogLevel.valueOf(logLevel);
    }

    @Override
    public String toString() {
        return "NetworkConfig{" +
                "maxConnection=" + maxConnection +
                ", idleTimeOut=" + idleTimeOut +
                ", keepAlive=" + keepAlive +
                ", headerSize=" + headerSize +
                ", enableLog=" + enableLog +
                ", logLevel='" + logLevel + '\'' +
                '}';
    }
}
