/*
 * Routes each incoming UDP datagram by the op code in its first two bytes. A binding op code ties
 * the sender's address to the HandlerContext of an existing peer, found by id, and always answers
 * with a success or fail code. Any other op code goes to the handler registered for it, but only
 * when a HandlerContext is attached to the channel under the sender's address. Marked Sharable, so
 * one instance serves every pipeline.
 */
package com.obrator.core.dispatcher.socket;

import com.obrator.core.config.ServerConfig;
import com.obrator.core.constants.BaseLogicCode;
import com.obrator.core.constants.socket.BaseOpCode;
import com.obrator.core.dispatcher.AbstractDispatcher;
import com.obrator.core.handler.socket.AbstractSocketHandler;
import com.obrator.core.handler.socket.support.context.HandlerContext;
import com.obrator.core.registry.socket.SocketHandlerRegistry;
import com.obrator.core.utils.socket.SerializeHelper;
import com.obrator.core.utils.socket.SocketUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.internal.StringUtil;

import java.net.InetSocketAddress;

@ChannelHandler.Sharable
public class DatagramDispatcher extends AbstractDispatcher<DatagramPacket> {
    private SocketHandlerRegistry handlerRegistry;

    public DatagramDispatcher(ServerConfig serverConfig, SocketHandlerRegistry handlerRegistry) {
        super(serverConfig);
        this.handlerRegistry = handlerRegistry;
    }

    @Override
    protected void dispatch(ChannelHandlerContext ctx, DatagramPacket packet) {
        ByteBuf msg = packet.content();
        // Reads the op code as an unsigned little-endian 16-bit value (0 to 65535) and moves the
        // reader index past it, so the rest of the buffer is the payload.
        int opCode = msg.readUnsignedShortLE();

        //Bind UDP channel to user
        if (opCode == BaseOpCode.UDP_BINDING) {
            String peerId = SerializeHelper.readString(msg, false);
            // Starts at FAIL and turns to SUCCESS only when the id is non-empty and names a known
            // context, so an empty or unknown id still gets a reply.
            int returnCode = BaseLogicCode.FAIL;
            if (!StringUtil.isNullOrEmpty(peerId)) {
                HandlerContext handlerContext = handlerRegistry.getHandlerContextManager().get(peerId);
                if (handlerContext != null) {
                    handlerContext.setLastReadTime();
                    // Records the sender's address on the peer's context, casting the sender to
                    // InetSocketAddress as the reply below also does.
                    handlerContext.initUdpChannel(ctx, (InetSocketAddress) packet.sender());
                    returnCode = BaseLogicCode.SUCCESS;
                    logger.debug("Successfully binding UDP channel to peerId={}, address={}", peerId, packet.sender());
                }
            }
            ByteBuf data = SocketUtils.createByteBuf(opCode);
            data.writeShortLE(returnCode);
            // The reply carries the same op code followed by the result as a little-endian short
            // and goes back to the sender; the void promise means the write's completion is not
            // tracked.
            ctx.writeAndFlush(new DatagramPacket(data, (InetSocketAddress) packet.sender()), ctx.channel().voidPromise());
        } else {
            // Op codes with no registered handler are dropped without any reply.
            AbstractSocketHandler handler = handlerRegistry.getHandler(opCode);
            if (handler != null) {
                HandlerContext handlerContext = getContext(ctx, (InetSocketAddress) packet.sender());
                if (handlerContext != null) {
                    handlerContext.setLastReadTime();
                    // false marks the message as not TCP; msg is already past the op code.
                    handler.handle(handlerContext, opCode, msg, false);
                } else {
                    logger.error("Forbidden UDP socket call, opCode={} from {}", opCode, packet.sender());
                }
            }
        }
    }

    /**
     * Empty override, so nothing runs when a batch of datagrams has been read.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {

    }

    private HandlerContext getContext(ChannelHandlerContext ctx, InetSocketAddress address) {
        // The key name is the sender address as a string, so each remote address has its own slot
        // on the shared channel; a sender with no context stored there yields null and is refused.
        AttributeKey<HandlerContext> key = AttributeKey.valueOf(address.toString());
        Attribute<HandlerContext> attr = ctx.channel().attr(key);
        if (attr != null) {
            return attr.get();
        }
        return null;
    }
}
