/*
 * Integer reasons for closing a socket, numbered 0 to 8, from connection limits and version
 * mismatch to kicks, blocks, errors and maintenance.
 */
package com.obrator.core.constants.socket;

public class BaseDisconnectReason {
    public static final int EXCEED_CONNECTION = 0;
    public static final int INCOMPATIBLE_VERSION = 1;
    public static final int AUTHORIZATION_REQUIRED = 2;
    public static final int ANOTHER_DEVICE_LOGIN = 3;
    public static final int IDLE_TIMEOUT = 4;
    public static final int ADMINISTRATOR_KICK = 5;
    public static final int BLOCKED_USER = 6;
    public static final int INTERNAL_SERVER_ERROR = 7;
    public static final int MAINTENANCE = 8;
}
