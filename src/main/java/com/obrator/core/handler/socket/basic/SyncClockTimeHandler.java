/*
 * Replies to a clock sync request with the server's current time and never reads the request body.
 * After the op code header from SocketUtils.createByteBuf, the reply holds a little-endian 16-bit
 * success code and then a little-endian 64-bit millisecond timestamp from TimeUtils.
 */
package com.obrator.core.handler.socket.basic;

import com.obrator.core.annotation.socket.SocketHandler;
import com.obrator.core.constants.BaseLogicCode;
import com.obrator.core.constants.socket.BaseOpCode;
import com.obrator.core.handler.socket.AbstractSocketHandler;
import com.obrator.core.handler.socket.support.context.HandlerContext;
import com.obrator.core.utils.socket.SocketUtils;
import com.obrator.utils.TimeUtils;

import io.netty.buffer.ByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SocketHandler(value = BaseOpCode.SYNC_CLOCK_TIME)
public class SyncClockTimeHandler extends AbstractSocketHandler {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void handle(HandlerContext context, int opCode, ByteBuf in, boolean isTcp) {

        try {
            ByteBuf out = SocketUtils.createByteBuf(opCode);
            // writeShortLE keeps only the low 16 bits of the code, and the client must read it
            // before the time.
            out.writeShortLE(BaseLogicCode.SUCCESS);
            out.writeLongLE(TimeUtils.getCurrentTimeInMilisecond());

            context.getPeer().send(out);
        } catch (Exception ex) {
            logger.error("Exception " + context.getPeer().getRemoteAddress(), ex);
        }
    }
}
