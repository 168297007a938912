/*
 * Reads the HTTP annotations placed on handler method parameters, telling which role a parameter
 * has (header, body, authorized entity, sender address) and working out the lowercased name and
 * optional default value used to look up its request value. The name and default getters rely on
 * the annotation being present, so callers check the role with the `is...` methods first.
 */
package com.obrator.core.utils.http;

import com.obrator.core.annotation.http.param.HttpAuthorizedEntity;
import com.obrator.core.annotation.http.param.HttpBody;
import com.obrator.core.annotation.http.param.HttpHeader;
import com.obrator.core.annotation.http.param.HttpParam;
import com.obrator.core.annotation.http.param.HttpSenderAddress;
import com.obrator.utils.StringUtils;

import java.lang.reflect.Parameter;

public class HttpParamUtils {
    /**
     * Each `is...` check only tests whether the annotation is present, so a parameter carrying
     * several of these annotations answers true to each of them.
     */
    public static boolean isHeaderParam(Parameter param) {
        return param.getAnnotation(HttpHeader.class) != null;
    }

    public static boolean isBodyParam(Parameter param) {
        return param.getAnnotation(HttpBody.class) != null;
    }

    public static boolean isAuthorizedEntityParam(Parameter param) {
        return param.getAnnotation(HttpAuthorizedEntity.class) != null;
    }

    public static boolean isSenderAddressParam(Parameter param) {
        return param.getAnnotation(HttpSenderAddress.class) != null;
    }

    /**
     * Precondition: the parameter must carry `HttpHeader`, since its value is read without a null
     * check. A blank value falls back to the reflected parameter name, which is only the source
     * name when the code is compiled with parameter names kept.
     */
    public static String getHeaderName(Parameter param) {
        HttpHeader httpHeader = param.getAnnotation(HttpHeader.class);
        if (!StringUtils.isNullOrEmpty(httpHeader.value())) {
            return httpHeader.value().toLowerCase();
        }
        return param.getName().toLowerCase();
    }

    /**
     * Lowercased, like the request's parameter keys, whether it comes from the HttpParam value or
     * the parameter name. A missing annotation is tolerated here.
     */
    public static String getParamName(Parameter param) {
        HttpParam httpParam = param.getAnnotation(HttpParam.class);
        if (httpParam != null && !httpParam.value().isEmpty()) {
            return httpParam.value().toLowerCase();
        }
        return param.getName().toLowerCase();
    }

    /**
     * Returns null, not an empty string, when `shouldUseDefault` is false, so callers can tell "no
     * default" apart from an empty default.
     */
    public static String getDefaultHeaderValue(Parameter param) {
        HttpHeader httpHeader = param.getAnnotation(HttpHeader.class);
        if (httpHeader.shouldUseDefault()) {
            return httpHeader.defaultValue();
        }
        return null;
    }

    /**
     * Like the header variant, this needs the `HttpParam` annotation to be present, unlike
     * `getParamName`.
     */
    public static String getDefaultParamValue(Parameter param) {
        HttpParam httpParam = param.getAnnotation(HttpParam.class);
        if (httpParam.shouldUseDefault()) {
            return httpParam.defaultValue();
        }
        return null;
    }

    /**
     * The range is inclusive on both ends: 200 and 299 are success, 300 is not.
     */
    public static boolean isSuccessHttpCode(int httpCode) {
        if (200 <= httpCode && httpCode <= 299) {
            return true;
        }
        return false;
    }
}
