/*
 * Routes framed TCP or WebSocket messages to socket handlers by a leading op code and tracks each
 * connection's lifecycle. On connect it gets or creates the channel's HandlerContext and passes it
 * to the optional connection listener; on disconnect it notifies the listener and then removes the
 * context. Idle events close the client with an idle-timeout message.
 */
package com.obrator.core.dispatcher.socket;

import com.obrator.core.config.ServerConfig;
import com.obrator.core.constants.BaseLogicCode;
import com.obrator.core.dispatcher.AbstractDispatcher;
import com.obrator.core.handler.socket.AbstractSocketHandler;
import com.obrator.core.handler.socket.support.ISocketConnectionListener;
import com.obrator.core.handler.socket.support.context.HandlerContext;
import com.obrator.core.message.socket.DisconnectOutbound;
import com.obrator.core.registry.socket.SocketHandlerRegistry;
import com.obrator.core.utils.socket.SocketUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;

@ChannelHandler.Sharable
public class SocketDispatcher extends AbstractDispatcher<ByteBuf> {
    private SocketHandlerRegistry handlerRegistry;

    public SocketDispatcher(ServerConfig serverConfig, SocketHandlerRegistry handlerRegistry) {
        super(serverConfig);
        this.handlerRegistry = handlerRegistry;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Any IdleStateEvent, whatever idle state it reports, disconnects the client; other user
        // events are ignored.
        if (evt instanceof IdleStateEvent) {
            logger.info("Disconnect client as idle timeout channel={}", ctx.channel());
            SocketUtils.disconnect(ctx, DisconnectOutbound.IDLE_TIMEOUT());
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Obtained before the listener runs, so onConnected receives a context for this channel.
        HandlerContext handlerContext = handlerRegistry.getHandlerContextManager().getOrCreate(ctx);
        ISocketConnectionListener socketConnectionListener = handlerRegistry.getSocketConnectionListener();

        if (socketConnectionListener != null) {
            socketConnectionListener.onConnected(handlerContext);
        } else {
            logger.debug("[ACTIVE] channel={}", ctx.channel());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        ISocketConnectionListener socketConnectionListener = handlerRegistry.getSocketConnectionListener();
        if (socketConnectionListener != null) {
            socketConnectionListener.onDisconnected(SocketUtils.getContext(ctx));
        } else {
            logger.debug("[INACTIVE] channel={}", ctx.channel());
        }
        // Removal comes after the listener call, so onDisconnected can still look up this
        // channel's context.
        handlerRegistry.getHandlerContextManager().remove(ctx);
    }

    @Override
    protected void dispatch(ChannelHandlerContext ctx, ByteBuf msg) {
        // Unsigned little-endian 16-bit op code; the reader index moves past it, so handlers see
        // only the payload.
        int opCode = msg.readUnsignedShortLE();

        // A channel with no context is refused and only logged, with no reply sent.
        HandlerContext handlerContext = SocketUtils.getContext(ctx);
        if (handlerContext != null) {
            AbstractSocketHandler handler = handlerRegistry.getHandler(opCode);
            if (handler != null) {
                handlerContext.setLastReadTime();
                // true marks the message as TCP, unlike the datagram path, which passes false.
                handler.handle(handlerContext, opCode, msg, true);
            } else {
                // no handler registered for this op code
                handlerContext.getPeer().send(opCode, BaseLogicCode.FEATURE_NOT_IMPLEMENTED);
            }
        } else {
            logger.error("Forbidden TCP socket call, opCode={} from {}", opCode, ctx.channel().remoteAddress());
        }
    }
}
