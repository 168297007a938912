/*
 * Holds network settings whose fields start at NetConstants defaults, with keepAlive on and
 * logging off; the class itself offers only getters, plus a toString listing every field.
 */
package com.obrator.core.config;

import com.obrator.core.constants.NetConstants;
import com.obrator.utils.StringUtils;

import io.netty.handler.logging.LogLevel;

public class NetworkConfig {
    private int maxConnection = NetConstants.DEFAULT_MAX_CONNECTION;
    private int idleTimeOut = NetConstants.DEFAULT_IDLE_TIME_SECOND;
    private boolean keepAlive = true;
    private int headerSize = NetConstants.DEFAULT_HEADER_SIZE;
    private boolean enableLog = false;
    /**
     * Kept as text and turned into a LogLevel only when getLogLevel() is called.
     */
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

    /**
     * Null or empty gives INFO; otherwise the text must match a LogLevel constant exactly, e.g.
     * "DEBUG" works but "debug" or an unknown name makes valueOf throw IllegalArgumentException.
     */
    public LogLevel getLogLevel() {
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
