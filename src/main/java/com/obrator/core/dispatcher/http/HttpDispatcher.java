/*
 * Routes each full HTTP request to a handler. It tries the exact route first and then a wildcard
 * route, runs the handler's request filter, then optional authentication and a second filter on
 * the authenticated entity. It then passes the request to the plain or the wildcard
 * sub-dispatcher. Both sub-dispatchers hold a reference back to this object and answer through its
 * sendResponse, which closes the connection after every reply. Any exception raised along this
 * path is answered with 500 and SERVER_ERROR.
 */
package com.obrator.core.dispatcher.http;

import com.obrator.core.authentication.IAuthorizedEntity;
import com.obrator.core.config.ServerConfig;
import com.obrator.core.constants.BaseLogicCode;
import com.obrator.core.dispatcher.AbstractDispatcher;
import com.obrator.core.dispatcher.http.handler.HttpHandlerDispatcher;
import com.obrator.core.dispatcher.http.wildcardHandler.HttpWildcardHandlerDispatcher;
import com.obrator.core.handler.http.BaseHttpHandler;
import com.obrator.core.handler.http.HttpHandler;
import com.obrator.core.handler.http.HttpWildcardHandler;
import com.obrator.core.message.http.ParsedHttpRequest;
import com.obrator.core.registry.http.HttpHandlerRegistry;
import com.obrator.core.utils.http.HttpParamUtils;
import com.obrator.core.utils.http.HttpResponseBuilder;
import com.obrator.core.utils.socket.SocketUtils;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

@ChannelHandler.Sharable
public class HttpDispatcher extends AbstractDispatcher<FullHttpRequest> {

    private final HttpHandlerRegistry handlerRegistry;
    private final HttpResponseBuilder responseBuilder;
    private final HttpHandlerDispatcher handlerDispatcher;
    private final HttpWildcardHandlerDispatcher wildcardHandlerDispatcher;

    public HttpDispatcher(ServerConfig serverConfig, HttpHandlerRegistry httpHandlerRegistry) {
        super(serverConfig);
        this.handlerRegistry = httpHandlerRegistry;
        this.responseBuilder = new HttpResponseBuilder();
        this.handlerDispatcher = new HttpHandlerDispatcher(this);
        this.wildcardHandlerDispatcher = new HttpWildcardHandlerDispatcher(this);
    }

    @Override
    protected void dispatch(ChannelHandlerContext ctx, FullHttpRequest msg) {
        try {
            // The request is parsed once. The same object serves route lookup, both filters and
            // argument building.
            ParsedHttpRequest parsedRequest = new ParsedHttpRequest(ctx, msg);
            BaseHttpHandler handler = handlerRegistry.getHandler(parsedRequest.getRoute());
            if (handler == null) {
                // An exact route wins. The wildcard lookup runs only when no exact handler is
                // registered.
                handler = handlerRegistry.getWildCardHandler(parsedRequest.getRoute());
            }

            if (handler == null) {
                sendResponse(ctx, 501, BaseLogicCode.FEATURE_NOT_IMPLEMENTED);
                logger.debug("[{} {}] [BAD REQUEST] HttpHandler not found, request={}, logicCode={}",
                        parsedRequest.getRoute(),
                        msg.method(),
                        msg,
                        BaseLogicCode.FEATURE_NOT_IMPLEMENTED);
                return;
            }

            // This first filter sees only the request, before any authentication. Any code other
            // than SUCCESS is sent back with HTTP 400.
            int logicCode = handler.filter(parsedRequest);
            if (logicCode != BaseLogicCode.SUCCESS) {
                sendResponse(ctx, 400, logicCode, null);
                logger.debug("[{} {}] [BAD REQUEST] HttpFilter reject request, request={}, logicCode={}",
                        parsedRequest.getRoute(),
                        msg.method(),
                        msg,
                        logicCode);
                return;
            }

            IAuthorizedEntity authorizedEntity = null;
            // Authentication runs only for handlers with an authentication handler. For the rest,
            // authorizedEntity stays null, and a method parameter asking for the entity then fails
            // in argument building.
            if (handler.getAuthenticationHandler() != null) {
                authorizedEntity = handler.authenticate(parsedRequest);
                if (authorizedEntity == null) {
                    // A null entity from authenticate is reported as 404 with PLAYER_NOT_FOUND.
                    sendResponse(ctx, 404, BaseLogicCode.PLAYER_NOT_FOUND);
                    logger.debug("[{} {}] [NOT FOUND] Player is not found, request={}, logicCode={}",
                            parsedRequest.getRoute(),
                            msg.method(),
                            msg,
                            BaseLogicCode.PLAYER_NOT_FOUND);
                    return;
                }

                // This second filter overload checks the authenticated entity. A rejection again
                // becomes 400 with the returned code.
                logicCode = handler.filter(authorizedEntity);
                if (logicCode != BaseLogicCode.SUCCESS) {
                    sendResponse(ctx, 400, logicCode, null);
                    logger.debug("[{} {}] [BAD REQUEST] HttpFilter reject request, request={}, logicCode={}",
                            parsedRequest.getRoute(),
                            msg.method(),
                            msg,
                            logicCode);
                    return;
                }
            }

            if (handler instanceof HttpHandler) {
                handlerDispatcher.dispatch(ctx, parsedRequest, (HttpHandler) handler, authorizedEntity);
            } else if (handler instanceof HttpWildcardHandler) {
                wildcardHandlerDispatcher.dispatch(ctx, parsedRequest, (HttpWildcardHandler) handler, authorizedEntity);
            }
        } catch (Exception ex) {
            // Catches failures from parsing, lookup, filters, authentication and sub-dispatch,
            // including exceptions rethrown by the plain handler dispatcher for parameterless
            // methods.
            sendResponse(ctx, 500, BaseLogicCode.SERVER_ERROR);
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Sends a reply with no data; convenient for error replies.
     */
    public void sendResponse(ChannelHandlerContext ctx, int httpCode, int logicCode) {
        sendResponse(ctx, httpCode, logicCode, null);
    }

    public void sendResponse(ChannelHandlerContext ctx, int httpCode, int logicCode, String data) {
        // On a success code only data reaches responseBuilder.ok, and httpCode and logicCode are
        // not passed on. On any other code, only httpCode and logicCode reach
        // responseBuilder.error, and data is dropped.
        if (HttpParamUtils.isSuccessHttpCode(httpCode)) {
            sendResponse(ctx, responseBuilder.ok(data));
        } else {
            sendResponse(ctx, responseBuilder.error(httpCode, logicCode));
        }
    }

    public void sendResponse(ChannelHandlerContext ctx, FullHttpResponse response) {
        try {
            // The CLOSE listener closes the channel once the write completes, so each connection
            // carries exactly one request and reply.
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // If writeAndFlush throws, the response is released here.
            SocketUtils.release(response);
        }
    }
}
