/*
 * Contract for a controller that builds an HttpResponse from an authorized entity and a parsed
 * request.
 */
package com.obrator.core.handler.http.support;

import com.obrator.core.authentication.IAuthorizedEntity;
import com.obrator.core.message.http.HttpResponse;
import com.obrator.core.message.http.ParsedHttpRequest;

public interface IHttpWildcardController {
    HttpResponse processRequest(IAuthorizedEntity entity, ParsedHttpRequest request);
}
