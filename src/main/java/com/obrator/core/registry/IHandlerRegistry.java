/*
 * Generic key-to-handler lookup: register stores a handler, getHandler fetches it by key.
 */
package com.obrator.core.registry;

public interface IHandlerRegistry<A, B> {

    void register(A key, B handler) throws Exception;

    B getHandler(A key);

}
