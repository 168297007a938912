/*
 * Builds the outbound packet sent when the server ends a socket connection: a buffer started by
 * SocketUtils for the DISCONNECT opcode, followed by a single reason byte. Each named factory
 * supplies one BaseDisconnectReason constant to serialize and returns the resulting buffer for the
 * caller to send.
 */
package com.obrator.core.message.socket;

import com.obrator.core.constants.socket.BaseDisconnectReason;
import com.obrator.core.constants.socket.BaseOpCode;
import com.obrator.core.utils.socket.SocketUtils;

import io.netty.buffer.ByteBuf;

public class DisconnectOutbound {

    public static ByteBuf EXCEED_CONNECTION() {
        return serialize(BaseDisconnectReason.EXCEED_CONNECTION);
    }

    public static ByteBuf INCOMPATIBLE_VERSION() {
        return serialize(BaseDisconnectReason.INCOMPATIBLE_VERSION);
    }

    public static ByteBuf AUTHORIZATION_REQUIRED() {
        return serialize(BaseDisconnectReason.AUTHORIZATION_REQUIRED);
    }

    public static ByteBuf ANOTHER_DEVICE_LOGIN() {
        return serialize(BaseDisconnectReason.ANOTHER_DEVICE_LOGIN);
    }

    public static ByteBuf IDLE_TIMEOUT() {
        return serialize(BaseDisconnectReason.IDLE_TIMEOUT);
    }

    public static ByteBuf ADMINISTRATOR_KICK() {
        return serialize(BaseDisconnectReason.ADMINISTRATOR_KICK);
    }

    public static ByteBuf BLOCKED_USER() {
        return serialize(BaseDisconnectReason.BLOCKED_USER);
    }

    public static ByteBuf INTERNAL_SERVER_ERROR() {
        return serialize(BaseDisconnectReason.INTERNAL_SERVER_ERROR);
    }

    /**
     * writeByte keeps only the low eight bits, so a reason outside 0 to 255 is truncated; for
     * example 300 goes out as 44.
     */
    public static ByteBuf serialize(int reason) {
        ByteBuf out = SocketUtils.createByteBuf(BaseOpCode.DISCONNECT);
        out.writeByte(reason);
        return out;
    }
}
