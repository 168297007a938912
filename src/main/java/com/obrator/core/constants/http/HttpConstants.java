/*
 * JSON field names for the logic code and data of a response.
 */
package com.obrator.core.constants.http;

public class HttpConstants {
    public static final String ERROR_CODE_TAG = "code";
    public static final String DATA_CODE_TAG = "data";
}
