/*
 * Answers an echo request by starting a new buffer for the same op code and copying in whatever
 * bytes remain unread in the request. The reply goes through Peer.send, which uses the TCP channel
 * whatever isTcp says. Any exception is logged with the peer's remote address.
 */
package com.obrator.core.handler.socket.basic;

import com.obrator.core.annotation.socket.SocketHandler;
import com.obrator.core.constants.socket.BaseOpCode;
import com.obrator.core.handler.socket.AbstractSocketHandler;
import com.obrator.core.handler.socket.support.context.HandlerContext;
import com.obrator.core.utils.socket.SocketUtils;

import io.netty.buffer.ByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SocketHandler(value = BaseOpCode.ECHO)
public class EchoHandler extends AbstractSocketHandler {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void handle(HandlerContext context, int opCode, ByteBuf in, boolean isTcp) {

        try {
            ByteBuf out = SocketUtils.createByteBuf(opCode);

            if (in.readableBytes() > 0) {
                // Reads from the reader index without moving it, so the request's read position is
                // left unchanged.
                out.writeBytes(in, in.readerIndex(), in.readableBytes());
            }

            context.getPeer().send(out);
        } catch (Exception ex) {
            logger.error("Exception " + context.getPeer().getRemoteAddress(), ex);
        }
    }
}
