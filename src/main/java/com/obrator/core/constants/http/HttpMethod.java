/*
 * HTTP methods listed as a fixed set.
 */
package com.obrator.core.constants.http;

public enum HttpMethod {
    GET,
    POST,
}
