package com.obrator.core.transporter;

import com.obrator.core.annotation.socket.SocketHandler;
import com.obrator.core.handler.socket.AbstractSocketHandler;
import com.obrator.core.handler.socket.support.context.HandlerContext;
import com.obrator.core.utils.socket.SocketUtils;

import io.netty.buffer.ByteBuf;

/**
 * An application handler on opcode 200 using the Peer helpers: the payload's first byte 0 sends
 * the rest back over UDP, 1 disconnects with the reason in the next byte.
 */
@SocketHandler(200)
public class PeerHelpersHandler extends AbstractSocketHandler {

    @Override
    public void handle(HandlerContext context, int opCode, ByteBuf in, boolean isTCP) {
        if (in.readByte() == 0) {
            ByteBuf out = SocketUtils.createByteBuf(opCode);
            out.writeBytes(in);
            context.getPeer().sendToUdp(out);
        } else {
            context.getPeer().disconnect(in.readByte());
        }
    }
}
