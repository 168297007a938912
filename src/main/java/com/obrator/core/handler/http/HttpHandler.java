/*
 * Holds, for one route, the controller instance and the reflected method to call on it, with the
 * HTTP method kept by the base class; all are set once and only read.
 */
package com.obrator.core.handler.http;

import com.obrator.core.constants.http.HttpMethod;

import java.lang.reflect.Method;

/**
 * A controller method registered under one route.
 */
public class HttpHandler extends BaseHttpHandler {
    private final Object handlerInstance;
    private final Method handlerMethod;

    public HttpHandler(HttpMethod httpMethod, Object handlerInstance, Method handlerMethod) {
        super(httpMethod);
        this.handlerInstance = handlerInstance;
        this.handlerMethod = handlerMethod;
    }

    public Object getHandlerInstance() {
        return handlerInstance;
    }

    public Method getHandlerMethod() {
        return handlerMethod;
    }
}
