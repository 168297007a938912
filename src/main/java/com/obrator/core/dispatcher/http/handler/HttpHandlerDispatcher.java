/*
 * Calls a plain HttpHandler's reflected method on its instance and sends the returned
 * HttpResponse's HTTP code, logic code and data through HttpDispatcher. Arguments are built only
 * when the method takes any parameters. For such methods, a failure while building or invoking
 * becomes a 400 reply with FAIL. For parameterless methods, exceptions propagate and
 * HttpDispatcher answers 500.
 */
package com.obrator.core.dispatcher.http.handler;

import com.obrator.core.authentication.IAuthorizedEntity;
import com.obrator.core.constants.BaseLogicCode;
import com.obrator.core.dispatcher.AbstractDispatcher;
import com.obrator.core.dispatcher.http.HttpDispatcher;
import com.obrator.core.handler.http.HttpHandler;
import com.obrator.core.message.http.HttpResponse;
import com.obrator.core.message.http.ParsedHttpRequest;

import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHandlerDispatcher {

    /**
     * Logs under AbstractDispatcher's logger category, not this class's.
     */
    private static final Logger logger = LoggerFactory.getLogger(AbstractDispatcher.class);

    private final HttpDispatcher dispatcher;
    private final HttpHandlerArgumentBuilder builder;

    public HttpHandlerDispatcher(HttpDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.builder = new HttpHandlerArgumentBuilder();
    }

    public void dispatch(ChannelHandlerContext ctx,
                         ParsedHttpRequest parsedRequest,
                         HttpHandler handler,
                         IAuthorizedEntity authorizedEntity) throws Exception {
        Method handlerMethod = handler.getHandlerMethod();

        Object result;
        // Methods without parameters skip argument building and are invoked directly.
        if (handlerMethod.getParameterCount() > 0) {
            try {
                Object[] arguments = builder.buildArgument(handlerMethod, parsedRequest, authorizedEntity);
                result = handlerMethod.invoke(handler.getHandlerInstance(), arguments);
            } catch (Exception ex) {
                dispatcher.sendResponse(ctx, 400, BaseLogicCode.FAIL);
                logger.debug(ex.getMessage(), ex);
                return;
            }
        } else {
            result = handlerMethod.invoke(handler.getHandlerInstance());
        }

        // The handler method must return an HttpResponse. Another type, or null, throws here, and
        // HttpDispatcher answers 500.
        HttpResponse response = (HttpResponse) result;
        dispatcher.sendResponse(ctx, response.getHttpCode(), response.getLogicCode(), response.getData());
    }
}
