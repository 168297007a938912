/*
 * Per-protocol enable flag and port, defaulting to false and 0; toString ends with a line
 * separator so several entries can be joined line by line.
 */
package com.obrator.core.config;

public class ProtocolConfig {
    private boolean enable;
    private int port;

    public boolean isEnable() {
        return enable;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return String.format("enable=%s, port=%s%n", enable, port);
    }
}
