/*
 * Keeps a registry of connection contexts keyed by the TCP channel's long id text, in a concurrent
 * map that callers can also reach directly. getOrCreate builds a Peer and HandlerContext the first
 * time it sees a channel and stores the context both in the map and on the channel attribute.
 * remove drops the context from the map, disposes it and clears the attribute.
 */
package com.obrator.core.handler.socket.support.context;

import com.obrator.bean.annotation.BeanComponent;
import com.obrator.core.constants.NetConstants;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.ConcurrentHashMap;

@BeanComponent
public class HandlerContextManager {

    private ConcurrentHashMap<String, HandlerContext> contexts;

    public HandlerContextManager() {
        contexts = new ConcurrentHashMap<>();
    }

    public int size() {
        return contexts.size();
    }

    public HandlerContext get(String id) {
        return contexts.get(id);
    }

    public HandlerContext get(ChannelHandlerContext ctx) {
        String id = ctx.channel().id().asLongText();
        return contexts.get(id);
    }

    public ConcurrentHashMap<String, HandlerContext> getContexts() {
        return contexts;
    }

    public HandlerContext getOrCreate(ChannelHandlerContext ctx) {
        String id = ctx.channel().id().asLongText();

        HandlerContext handlerContext = contexts.get(id);
        if (handlerContext == null) {
            // The peer gets the same id text, so get(String) with a peer's id finds its context.
            Peer peer = new Peer(id);
            peer.setTcpChannel(ctx.channel());

            handlerContext = new HandlerContext(peer);

            ctx.channel().attr(NetConstants.HANDLER_CONTEXT_KEY).set(handlerContext);
            contexts.put(id, handlerContext);
        }

        return handlerContext;
    }

    public HandlerContext remove(ChannelHandlerContext ctx) {
        String id = ctx.channel().id().asLongText();

        HandlerContext removed = contexts.remove(id);
        if (removed != null) {
            removed.dispose();
            // Cleared only when a context was found. A second remove for the same channel returns
            // null and disposes nothing.
            ctx.channel().attr(NetConstants.HANDLER_CONTEXT_KEY).set(null);
        }

        return removed;
    }
}
