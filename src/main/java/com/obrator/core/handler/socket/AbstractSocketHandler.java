/*
 * Base for socket handlers, given a context, op code, payload buffer and whether the message
 * arrived over TCP.
 */
package com.obrator.core.handler.socket;

import com.obrator.core.handler.socket.support.context.HandlerContext;

import io.netty.buffer.ByteBuf;

public abstract class AbstractSocketHandler {

    public abstract void handle(HandlerContext context, int opCode, ByteBuf msg, boolean isTCP);
}
