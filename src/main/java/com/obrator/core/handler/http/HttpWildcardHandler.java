/*
 * Wildcard-route variant of BaseHttpHandler that also carries the controller the wildcard
 * dispatcher calls to build the response.
 */
package com.obrator.core.handler.http;

import com.obrator.core.constants.http.HttpMethod;
import com.obrator.core.handler.http.support.IHttpWildcardController;

public class HttpWildcardHandler extends BaseHttpHandler {
    private IHttpWildcardController controller;

    public HttpWildcardHandler(HttpMethod httpMethod, IHttpWildcardController controller) {
        super(httpMethod);
        this.controller = controller;
    }

    public IHttpWildcardController getController() {
        return controller;
    }
}
