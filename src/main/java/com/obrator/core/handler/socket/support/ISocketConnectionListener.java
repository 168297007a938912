/*
 * Callbacks for a socket connection opening and closing, each given that connection's
 * HandlerContext.
 */
package com.obrator.core.handler.socket.support;

import com.obrator.core.handler.socket.support.context.HandlerContext;

public interface ISocketConnectionListener {
    void onConnected(HandlerContext context);
    void onDisconnected(HandlerContext context);
}
