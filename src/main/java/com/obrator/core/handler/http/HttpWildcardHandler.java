package com.obrator.core.handler.http;

import com.obrator.core.constants.http.HttpMethod;
import com.obrator.core.handler.http.support.IHttpAuthenticationHandler;
import com.obrator.core.handler.http.support.IHttpFilter;
import com.obrator.core.handler.http.support.IHttpWildcardController;

public class HttpWildcardHandler extends BaseHttpHandler {
    private IHttpWildcardController controller;
    private IHttpFilter filter;
    private IHttpAuthenticationHandler authenticationHandler;
    private boolean isCreateNewUser;

    public HttpWildcardHandler(HttpMethod httpMethod, IHttpWildcardController controller) {
        super(httpMethod);
        this.controller = controller;
    }

    public IHttpWildcardController getController() {
        return controller;
    }
}
