/*
 * Answers a UDP handshake by sending back the peer's id, written as a string after the op code
 * header, and never reads the request body. For contexts made by HandlerContextManager, the id is
 * the TCP channel's long id text. Failures are logged with the peer's remote address.
 */
package com.obrator.core.handler.socket.basic;

import com.obrator.core.annotation.socket.SocketHandler;
import com.obrator.core.constants.socket.BaseOpCode;
import com.obrator.core.handler.socket.AbstractSocketHandler;
import com.obrator.core.handler.socket.support.context.HandlerContext;
import com.obrator.core.utils.socket.SerializeHelper;
import com.obrator.core.utils.socket.SocketUtils;

import io.netty.buffer.ByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SocketHandler(value = BaseOpCode.UDP_HANDSHAKE)
public class UdpHandshakeHandler extends AbstractSocketHandler {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void handle(HandlerContext context, int opCode, ByteBuf in, boolean isTcp) {

        try {
            ByteBuf out = SocketUtils.createByteBuf(opCode);
            SerializeHelper.writeString(out, context.getPeer().getId(), false);
            // Peer.send writes to the TCP channel, so the answer arrives over TCP and not UDP.
            context.getPeer().send(out);
        } catch (Exception ex) {
            logger.error("Exception " + context.getPeer().getRemoteAddress(), ex);
        }
    }
}
