package com.obrator.core.message.socket;

import com.obrator.core.utils.socket.SocketUtils;

import io.netty.buffer.ByteBuf;

/**
 * Each factory returns a new buffer holding one reason byte. The codes 0 to 7 are wire values, so
 * renumbering them changes what clients receive.
 */
public class DisconnectOutbound {

    public static ByteBuf EXCEED_CONNECTION() {
        return serialize(0);
    }

    public static ByteBuf INCOMPATIBLE_VERSION() {
        return serialize(1);
    }

    public static ByteBuf AUTHORIZATION_REQUIRED() {
        return serialize(2);
    }

    public static ByteBuf ANOTHER_DEVICE_LOGIN() {
        return serialize(3);
    }

    public static ByteBuf IDLE_TIMEOUT() {
        return serialize(4);
    }

    public static ByteBuf ADMINISTRATOR_KICK() {
        return serialize(5);
    }

    public static ByteBuf BLOCKED_USER() {
        return serialize(6);
    }

    public static ByteBuf INTERNAL_SERVER_ERROR() {
        return serialize(7);
    }

    public static ByteBuf serialize(int reason) {
        ByteBuf out = SocketUtils.createByteBuf(3);
        // Only the low 8 bits of reason are written.
        out.writeByte(reason);
        return out;
    }
}
