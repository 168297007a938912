/*
 * Holds the per-connection state that handlers share: the Peer with its TCP and optional UDP
 * channels, an optional authentication object, and a map of attached data. HandlerContextManager
 * creates one per TCP channel. initUdpChannel later binds the peer to a UDP channel and registers
 * this context on it under the UDP address. dispose removes that registration only if it still
 * points here, closes the peer and drops it.
 */
package com.obrator.core.handler.socket.support.context;

import com.obrator.core.authentication.socket.IPeerAuthentication;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerContext {

    private static final Logger logger = LoggerFactory.getLogger(HandlerContext.class);

    private Peer peer;
    private IPeerAuthentication auth;

    private Map<String, Object> attachedDataMap;

    public HandlerContext(final Peer peer) {
        this.attachedDataMap = new HashMap<>();
        this.peer = peer;
    }

    public final Peer getPeer() {
        return peer;
    }

    public IPeerAuthentication getAuth() {
        return auth;
    }

    /**
     * Reports not authorized until setAuth has been called, then defers to the authentication
     * object.
     */
    public boolean isAuthorized() {
        if (auth != null) {
            return auth.isPeerAuthorized();
        }

        return false;
    }

    public Map<String, Object> getAttachedDataMap() {
        return attachedDataMap;
    }

    public Object getAttachedData(String key) {
        return attachedDataMap.get(key);
    }

    public void setAuth(IPeerAuthentication auth) {
        this.auth = auth;
        // Links the authentication back to this peer. A null argument is stored first and then
        // throws NullPointerException here.
        this.auth.setPeer(peer);
    }

    public void setLastReadTime() {
        peer.setLastReadTime();
    }

    public void initUdpChannel(ChannelHandlerContext ctx, InetSocketAddress udpAddress) {
        peer.setUdpChannel(ctx.channel());
        peer.setUdpAddress(udpAddress);

        // The key is the remote address's toString text, so each UDP address on the shared channel
        // maps to its own context.
        AttributeKey<HandlerContext> handlerContextKey
                = AttributeKey.valueOf(udpAddress.toString());
        ctx.channel().attr(handlerContextKey).set(this);
    }

    public Object putAttachedData(String key, Object object) {
        return attachedDataMap.put(key, object);
    }

    public void dispose() {
        try {
            // The shared UDP channel stops leading the bound address to this context.
            if (peer.getUdpChannel() != null) {
                peer.getUdpChannel().attr(AttributeKey.<HandlerContext>valueOf(peer.getUdpAddress().toString()))
                        .compareAndSet(this, null);
            }
            peer.close();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            // Nulled even when closing fails, so after dispose getPeer returns null.
            peer = null;
        }
    }
}
