/*
 * Small helpers for Netty socket channels: closing a connection after a final message is sent,
 * fetching the per-channel `HandlerContext` attribute, releasing reference-counted messages
 * without propagating errors, and starting an outgoing buffer with its two-byte little-endian
 * opcode.
 */
package com.obrator.core.utils.socket;

import com.obrator.core.constants.NetConstants;
import com.obrator.core.handler.socket.support.context.HandlerContext;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketUtils {
    private static final Logger logger = LoggerFactory.getLogger(SocketUtils.class);

    /**
     * The close listener closes the channel only after the write finishes. If `writeAndFlush`
     * throws, the buffer never reached the pipeline, so it is released here and the channel is
     * closed directly.
     */
    public static void disconnect(ChannelHandlerContext context, ByteBuf out) throws Exception {
        try {
            context.writeAndFlush(out).addListener(ChannelFutureListener.CLOSE);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            release(out);
            context.close();
        }
    }

    /**
     * Returns null when no `HandlerContext` has been stored on the channel under
     * `HANDLER_CONTEXT_KEY`.
     */
    public static HandlerContext getContext(ChannelHandlerContext context) {
        Attribute<HandlerContext> attr = context.channel().attr(NetConstants.HANDLER_CONTEXT_KEY);
        if (attr != null) {
            return attr.get();
        }
        return null;
    }

    /**
     * Release errors, such as releasing an already freed buffer, are logged and swallowed so that
     * cleanup paths keep going.
     */
    public static void release(Object msg) {
        try {
            ReferenceCountUtil.release(msg);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Every outgoing message begins with the opcode as a little-endian short, so opcodes above
     * 65535 lose their high bits. The caller owns the returned buffer and must write it out or
     * release it.
     */
    public static ByteBuf createByteBuf(int opCode) {
        ByteBuf out = ByteBufAllocator.DEFAULT.buffer();
        out.writeShortLE(opCode);

        return out;
    }
}
