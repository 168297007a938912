/*
 * Builds the op-code-to-handler table for the socket transports and holds the connection listener
 * and context manager they use. init must run first. It takes every container component carrying
 * SocketHandler and registers each under its annotation value, then fetches the two support
 * components, so both getters return null until init has finished. Lookups go through getHandler,
 * which returns null for an unmapped code. The map is a plain HashMap that is filled during init
 * and read afterwards.
 */
package com.obrator.core.registry.socket;

import com.obrator.bean.BeanContainer;
import com.obrator.core.annotation.socket.SocketHandler;
import com.obrator.core.handler.socket.AbstractSocketHandler;
import com.obrator.core.handler.socket.support.ISocketConnectionListener;
import com.obrator.core.handler.socket.support.context.HandlerContextManager;
import com.obrator.core.registry.IHandlerRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store all available handler
 *
 * <li>Find and store all annotated byteBufHandlers</p>
 * <li>Find other useful listener/service to interact with user session
 */
public class SocketHandlerRegistry implements IHandlerRegistry<Integer, AbstractSocketHandler> {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Map<Integer, AbstractSocketHandler> byteBufHandlers = new HashMap<>();
    private ISocketConnectionListener socketConnectionListener;
    private HandlerContextManager handlerContextManager;

    public void init(BeanContainer beanContainer) throws Exception {

        List<Object> socketHandlers = beanContainer.getComponentWithAnnotation(SocketHandler.class);

        for (Object object : socketHandlers) {
            // The cast throws ClassCastException if an annotated component does not extend
            // AbstractSocketHandler, which aborts init.
            AbstractSocketHandler socketHandler = (AbstractSocketHandler) object;
            SocketHandler handlerAnnotation = object.getClass().getAnnotation(SocketHandler.class);
            // A duplicate code throws out of init, and the handlers registered before it stay in
            // the map.
            register(handlerAnnotation.value(), socketHandler);
        }

        this.socketConnectionListener = beanContainer.getComponent(ISocketConnectionListener.class);
        this.handlerContextManager = beanContainer.getComponent(HandlerContextManager.class);
    }

    @Override
    public void register(Integer opCode, AbstractSocketHandler handler) throws Exception {
        // Example: if X and then Y both declare 1001, Y's call finds X and the message reads
        // Duplicated code [1001] between [Y, X], with the new handler named first.
        AbstractSocketHandler existedHandler = getHandler(opCode);

        if (existedHandler == null) {
            byteBufHandlers.put(opCode, handler);
            logger.info("Mapped code {} to {}", opCode, handler.getClass().getName());
        } else {
            throw new Exception(
                    String.format("Duplicated code [%s] between [%s, %s]",
                            opCode, handler.getClass().getName(), existedHandler.getClass().getName())
            );
        }
    }

    @Override
    public AbstractSocketHandler getHandler(Integer opCode) {
        return byteBufHandlers.get(opCode);
    }

    public ISocketConnectionListener getSocketConnectionListener() {
        return socketConnectionListener;
    }

    public HandlerContextManager getHandlerContextManager() {
        return handlerContextManager;
    }
}
