/*
 * Contract for resolving a request to an authorized entity, with a flag for creating a new user.
 */
package com.obrator.core.handler.http.support;

import com.obrator.core.authentication.IAuthorizedEntity;
import com.obrator.core.message.http.ParsedHttpRequest;

public interface IHttpAuthenticationHandler {
    IAuthorizedEntity authenticate(ParsedHttpRequest req, boolean isCreateNewUser);
}
