/*
 * Integer op codes 0 to 9 for the base socket messages: ping, clock sync, reconnect, disconnect,
 * UDP handshake and binding, login, echo, register and handshake.
 */
package com.obrator.core.constants.socket;

public class BaseOpCode {
    public static final int PING = 0;
    public static final int SYNC_CLOCK_TIME = 1;
    public static final int RECONNECT = 2;
    public static final int DISCONNECT = 3;
    public static final int UDP_HANDSHAKE = 4;
    public static final int UDP_BINDING = 5;
    public static final int LOGIN = 6;
    public static final int ECHO = 7;
    public static final int REGISTER = 8;
    public static final int HAND_SHAKE = 9;
}
