/*
 * Turns a request that matched a wildcard handler into a response. The handler's controller builds
 * an HttpResponse from the parsed request and the caller's authorized entity, and the shared
 * HttpDispatcher writes it to the channel.
 */
package com.obrator.core.dispatcher.http.wildcardHandler;

import com.obrator.core.authentication.IAuthorizedEntity;
import com.obrator.core.dispatcher.http.HttpDispatcher;
import com.obrator.core.handler.http.HttpWildcardHandler;
import com.obrator.core.message.http.HttpResponse;
import com.obrator.core.message.http.ParsedHttpRequest;

import io.netty.channel.ChannelHandlerContext;

public class HttpWildcardHandlerDispatcher {
    private final HttpDispatcher dispatcher;

    public HttpWildcardHandlerDispatcher(HttpDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void dispatch(ChannelHandlerContext ctx, ParsedHttpRequest parsedRequest, HttpWildcardHandler handler, IAuthorizedEntity authorizedEntity) {
        HttpResponse response = handler.getController().processRequest(authorizedEntity, parsedRequest);
        // The HTTP status, logic code and data are unpacked from the controller's response and
        // sent through the shared dispatcher on the same channel context.
        dispatcher.sendResponse(ctx, response.getHttpCode(), response.getLogicCode(), response.getData());
    }
}
