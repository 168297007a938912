/*
 * Finds HTTP controllers in a bean container and builds handlers for them: exact routes from
 * annotated methods, plus controllers matched by regular expression. init must run before any
 * lookup. It first registers every @HttpRoute method under a key of the form
 * /controller/route[METHOD], attaching the filter and authentication handler named by that
 * method's annotations. It then compiles the wildcard patterns. At request time, getHandler is an
 * exact map lookup on a route string shaped like ParsedHttpRequest's path[METHOD] key, and
 * getWildCardHandler tries the patterns one by one. Both maps are plain HashMaps filled during
 * init.
 */
package com.obrator.core.registry.http;

import com.obrator.bean.BeanContainer;
import com.obrator.core.annotation.http.HttpAuthorize;
import com.obrator.core.annotation.http.HttpAuthorizeHandler;
import com.obrator.core.annotation.http.HttpController;
import com.obrator.core.annotation.http.HttpFilter;
import com.obrator.core.annotation.http.HttpRoute;
import com.obrator.core.annotation.http.HttpWildcardController;
import com.obrator.core.constants.http.HttpMethod;
import com.obrator.core.handler.http.BaseHttpHandler;
import com.obrator.core.handler.http.HttpHandler;
import com.obrator.core.handler.http.HttpWildcardHandler;
import com.obrator.core.handler.http.support.IHttpAuthenticationHandler;
import com.obrator.core.handler.http.support.IHttpFilter;
import com.obrator.core.handler.http.support.IHttpWildcardController;
import com.obrator.core.registry.IHandlerRegistry;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHandlerRegistry implements IHandlerRegistry<String, BaseHttpHandler> {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private Map<String, HttpHandler> handlers = new HashMap<>();
    private Map<Pattern, HttpWildcardHandler> wildCardHandlers = new HashMap<>();

    public void init(BeanContainer beanContainer) throws Exception {
        initHttpHandler(beanContainer);
        initHttpWildCardHandler(beanContainer);
    }

    private void initHttpHandler(BeanContainer beanContainer) throws Exception {
        List<Object> controllers = beanContainer.getComponentWithAnnotation(HttpController.class);
        for (Object instance : controllers) {
            Class<?> objectType = instance.getClass();
            HttpController controllerAnnotation = objectType.getAnnotation(HttpController.class);
            Method[] methods = objectType.getDeclaredMethods();
            for (Method handlerMethod : methods) {
                HttpRoute routeAnnotation = handlerMethod.getAnnotation(HttpRoute.class);
                if (routeAnnotation != null) {
                    HttpMethod httpMethod = routeAnnotation.method();
                    // Example: controller "user" and route "info" with GET give "/user/info[GET]"
                    // when the method prints as GET; values are inserted verbatim, so a controller
                    // value of "/user" would produce "//user/info[GET]".
                    String route = String.format("/%s/%s[%s]", controllerAnnotation.value(), routeAnnotation.value(), httpMethod);
                    HttpHandler handler = new HttpHandler(httpMethod, instance, handlerMethod);
                    // Both setups run for every route method and leave null in the handler when
                    // the matching annotation is absent.
                    setupFilter(handler, beanContainer, handlerMethod);
                    setupAuthenticationHandler(handler, beanContainer, handlerMethod);
                    register(route, handler);
                }
            }
        }
    }

    private void initHttpWildCardHandler(BeanContainer beanContainer) throws Exception {
        List<Object> controllers = beanContainer.getComponentWithAnnotation(HttpWildcardController.class);
        for (Object instance : controllers) {
            Class<?> objectType = instance.getClass();
            HttpWildcardController annotation = objectType.getAnnotation(HttpWildcardController.class);
            HttpMethod httpMethod = annotation.method();
            // Compiled at startup, so a malformed expression makes init fail with
            // PatternSyntaxException. Pattern does not override equals, so two controllers with
            // the same expression get separate keys and both stay registered.
            Pattern pattern = Pattern.compile(annotation.value());
            // A class carrying the wildcard annotation that does not implement
            // IHttpWildcardController fails here with ClassCastException.
            IHttpWildcardController controller = (IHttpWildcardController) instance;
            HttpWildcardHandler handler = new HttpWildcardHandler(httpMethod, controller);
            wildCardHandlers.put(pattern, handler);
            logger.info("Mapped '{}' to {}", annotation.value(), controller.getClass().getName());
        }
    }

    @Override
    public void register(String route, BaseHttpHandler handler) throws Exception {
        // Only HttpHandler instances are accepted, and any other BaseHttpHandler subtype fails
        // this cast. A route that is already present is rejected, not replaced: the exception
        // names both methods and aborts init.
        HttpHandler newHandler = (HttpHandler) handler;
        HttpHandler existedHandler = (HttpHandler) getHandler(route);
        Method newMethod = newHandler.getHandlerMethod();
        if (existedHandler == null) {
            handlers.put(route, newHandler);
            logger.info("Mapped '{}' to {}.{}({})", route, newMethod.getDeclaringClass().getName(), newMethod.getName(), Arrays.deepToString(newMethod.getParameterTypes()));
        } else {
            Method existedMethod = existedHandler.getHandlerMethod();
            throw new Exception(String.format("Duplicate httpHandler with route '%s':[%s.%s, %s.%s]",
                    route,
                    newMethod.getDeclaringClass().getName(),
                    newMethod.getName(),
                    existedMethod.getDeclaringClass().getName(),
                    existedMethod.getName()));
        }
    }

    @Override
    public BaseHttpHandler getHandler(String route) {
        return handlers.get(route);
    }

    /**
     * Uses find(), so an unanchored pattern matches anywhere in the string: "user" matches
     * "/api/user/list". HashMap iteration order is unspecified, so when several patterns match,
     * which handler is returned is not fixed. Returns null when none match.
     */
    public HttpWildcardHandler getWildCardHandler(String route) {
        for (Map.Entry<Pattern, HttpWildcardHandler> entry : wildCardHandlers.entrySet()) {
            Pattern pattern = entry.getKey();
            Matcher matcher = pattern.matcher(route);
            if (matcher.find()) {
                return entry.getValue();
            }
        }

        return null;
    }

    private void setupFilter(HttpHandler httpHandler, BeanContainer beanContainer, Method handlerMethod) {
        IHttpFilter filter = null;
        HttpFilter annotation = handlerMethod.getAnnotation(HttpFilter.class);
        if (annotation != null) {
            filter = beanContainer.getComponent(annotation.value());
        }
        httpHandler.setFilter(filter);
    }

    private void setupAuthenticationHandler(HttpHandler httpHandler, BeanContainer beanContainer, Method handlerMethod) {
        IHttpAuthenticationHandler authenticationHandler = null;
        boolean isCreateNewUser = false;
        HttpAuthorizeHandler annotation = handlerMethod.getAnnotation(HttpAuthorizeHandler.class);
        HttpAuthorize authorize = handlerMethod.getAnnotation(HttpAuthorize.class);
        if (annotation != null) {
            authenticationHandler = beanContainer.getComponent(annotation.value());
            isCreateNewUser = annotation.isCreateNewUser();
        } else if (authorize != null) {
            // the application's IHttpAuthenticationHandler bean
            authenticationHandler = beanContainer.getComponent(IHttpAuthenticationHandler.class);
            isCreateNewUser = authorize.isCreateNewUser();
        }
        httpHandler.setAuthenticationHandler(authenticationHandler, isCreateNewUser);
    }

}
