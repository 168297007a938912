/*
 * Contract returning an int logic code for a parsed request or an authorized entity.
 */
package com.obrator.core.handler.http.support;

import com.obrator.core.authentication.IAuthorizedEntity;
import com.obrator.core.message.http.ParsedHttpRequest;

public interface IHttpFilter {
    int filter(IAuthorizedEntity entity);

    int filter(ParsedHttpRequest request);
}
