/*
 * Holds an HTTP method plus an optional filter and authentication handler for one route, turning a
 * missing filter into SUCCESS and a missing authenticator into a null entity.
 */
package com.obrator.core.handler.http;

import com.obrator.core.authentication.IAuthorizedEntity;
import com.obrator.core.constants.BaseLogicCode;
import com.obrator.core.constants.http.HttpMethod;
import com.obrator.core.handler.http.support.IHttpAuthenticationHandler;
import com.obrator.core.handler.http.support.IHttpFilter;
import com.obrator.core.message.http.ParsedHttpRequest;

public class BaseHttpHandler {
    private final HttpMethod httpMethod;
    protected IHttpFilter filter;
    protected IHttpAuthenticationHandler authenticationHandler;

    /**
     * Passed unchanged to the authentication handler on every authenticate call; set only together
     * with that handler.
     */
    private boolean isCreateNewUser;

    public BaseHttpHandler(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public IHttpFilter getFilter() {
        return filter;
    }

    public IHttpAuthenticationHandler getAuthenticationHandler() {
        return authenticationHandler;
    }

    /**
     * Both filter overloads return SUCCESS when no filter is set, else whatever code the filter
     * gives.
     */
    public int filter(ParsedHttpRequest req) {
        if (filter == null) {
            return BaseLogicCode.SUCCESS;
        }
        return filter.filter(req);
    }

    public int filter(IAuthorizedEntity entity) {
        if (filter == null) {
            return BaseLogicCode.SUCCESS;
        }
        return filter.filter(entity);
    }

    /**
     * Returns null when no authentication handler is set, which a caller cannot tell apart from a
     * null returned by the handler itself.
     */
    public IAuthorizedEntity authenticate(ParsedHttpRequest request) {
        if (authenticationHandler == null) {
            return null;
        }
        return authenticationHandler.authenticate(request, isCreateNewUser);
    }

    public void setFilter(IHttpFilter filter) {
        this.filter = filter;
    }

    public void setAuthenticationHandler(IHttpAuthenticationHandler authenticationHandler, boolean isCreateNewUser) {
        this.authenticationHandler = authenticationHandler;
        this.isCreateNewUser = isCreateNewUser;
    }
}
