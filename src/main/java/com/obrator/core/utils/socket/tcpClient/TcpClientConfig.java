/*
 * Mutable settings holder handed to TcpClientConnector through the TcpClientHandler constructor.
 * Defaults are keep-alive on, header size from NetConstants, and two threads. The no-argument
 * TcpClientHandler constructor passes null instead of an instance of this class.
 */
package com.obrator.core.utils.socket.tcpClient;

import com.obrator.core.constants.NetConstants;

public class TcpClientConfig {
    private boolean keepAlive = true;
    /**
     * Default comes from NetConstants; setters can override it before the config is passed to the
     * handler.
     */
    private int headerSize = NetConstants.DEFAULT_HEADER_SIZE;
    private int threadNumber = 2;

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public int getThreadNumber() {
        return threadNumber;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setHeaderSize(int headerSize) {
        this.headerSize = headerSize;
    }

    public void setThreadNumber(int threadNumber) {
        this.threadNumber = threadNumber;
    }

    @Override
    public String toString() {
        return "TcpClientConfig{" +
                "keepAlive=" + keepAlive +
                ", headerSize=" + headerSize +
                ", threadNumber=" + threadNumber +
                '}';
    }
}
