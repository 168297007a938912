/*
 * Collects the peer ids passed to onConnected and onDisconnected into sets that tests read back
 * from the bean container to confirm that each callback happened.
 */
package com.obrator.core.transporter;

import com.obrator.bean.annotation.BeanComponent;
import com.obrator.core.handler.socket.support.ISocketConnectionListener;
import com.obrator.core.handler.socket.support.context.HandlerContext;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's connection listener, as the scanner finds it: records the peer ids it hears.
 */
@BeanComponent
public class RecordingConnectionListener implements ISocketConnectionListener {
    /**
     * Concurrent key sets, so adds and the tests' reads can run on different threads.
     */
    final Set<String> connected = ConcurrentHashMap.newKeySet();
    final Set<String> disconnected = ConcurrentHashMap.newKeySet();

    @Override
    public void onConnected(HandlerContext context) {
        connected.add(context.getPeer().getId());
    }

    @Override
    public void onDisconnected(HandlerContext context) {
        disconnected.add(context.getPeer().getId());
    }
}
