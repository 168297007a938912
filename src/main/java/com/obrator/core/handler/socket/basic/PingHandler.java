/*
 * Answers a ping by reading a one-byte ping id from the request and returning it in a new buffer
 * under the same op code, through the peer's send. An empty request makes the read throw, so no
 * reply is sent and the catch logs the peer's remote address.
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

@SocketHandler(value = BaseOpCode.PING)
public class PingHandler extends AbstractSocketHandler {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void handle(HandlerContext context, int opCode, ByteBuf in, boolean isTcp) {

        try {

            int pingId = in.readUnsignedByte();

            ByteBuf out = SocketUtils.createByteBuf(opCode);
            out.writeByte(pingId);

            context.getPeer().send(out);
        } catch (Exception ex) {
            logger.error("Exception " + context.getPeer().getRemoteAddress(), ex);
        }
    }
}
