/*
 * Builds lower-cased header and parameter maps from a Netty request, and reads the parameter
 * annotations that HttpDispatcherUtils uses to fill handler arguments. Every map key and every
 * looked-up name is lower-cased, so a header "X-Token" matches an annotation value "x-token". GET
 * query values are stored as lists of strings and POST form attributes as single strings; any
 * other method gives a null map. Annotation defaults are returned only when their shouldUseDefault
 * flag is set.
 */
package com.obrator.core.utils.http;

import com.obrator.core.annotation.http.param.HttpAuthorizedEntity;
import com.obrator.core.annotation.http.param.HttpBody;
import com.obrator.core.annotation.http.param.HttpHeader;
import com.obrator.core.annotation.http.param.HttpParam;
import com.obrator.core.annotation.http.param.HttpSenderAddress;
import com.obrator.utils.StringUtils;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpParameterUtils {

    private static final Logger logger = LoggerFactory.getLogger(HttpParameterUtils.class);

    /**
     * Names that differ only in case, or repeat, collapse to one key, and the value put last
     * during iteration wins.
     */
    public static Map<String, String> getRequestHeader(FullHttpRequest request) {
        Map<String, String> headerMap = new HashMap<>();

        for (Map.Entry<String, String> header : request.headers()) {
            headerMap.put(header.getKey().toLowerCase(), header.getValue());
        }

        return headerMap;
    }

    public static Map<String, Object> getRequestParam(FullHttpRequest request, QueryStringDecoder decoder) {
        Map<String, Object> params = null;

        // The method is compared by reference against Netty's shared constants for GET and POST.
        if (request.method() == HttpMethod.GET) {
            params = processGetRequest(decoder);
        } else if (request.method() == HttpMethod.POST) {
            params = processPostRequest(request);
        }

        return params;
    }

    /**
     * <p>Process parameter from GET request.</p>
     *
     * @param decoder The query string decoder.
     * @return processed parameter.
     */
    private static Map<String, Object> processGetRequest(QueryStringDecoder decoder) {
        // Each key keeps its whole list of values, so a repeated query key loses nothing.
        Map<String, Object> params = new HashMap<>();

        for (Map.Entry<String, List<String>> entry : decoder.parameters().entrySet()) {
            params.put(entry.getKey().toLowerCase(), entry.getValue());
        }

        return params;
    }

    /**
     * Only form attributes are collected; other body data types, such as file uploads, are
     * skipped. A repeated attribute name keeps the last value read.
     */
    private static Map<String, Object> processPostRequest(FullHttpRequest request) {
        Map<String, Object> params = new HashMap<>();
        HttpPostRequestDecoder decoder = null;

        try {
            decoder = new HttpPostRequestDecoder(request);

            List<InterfaceHttpData> bodyHttpDataList = decoder.getBodyHttpDatas();
            for (InterfaceHttpData data : bodyHttpDataList) {
                // Check type of data must be Attribute
                if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute) {
                    Attribute attribute = (Attribute) data;
                    try {
                        // Add key/value to map params
                        params.put(attribute.getName().toLowerCase(), attribute.getValue());
                    } catch (Exception e) {
                        // A failure reading any single attribute aborts the whole map instead of
                        // returning partial parameters.
                        throw new IllegalStateException("Failed to read POST request", e);
                    }
                }
            }
        } finally {
            // The decoder is destroyed on every path to release its decoded data. A failure during
            // destroy is logged and not rethrown, so it cannot replace the result or the original
            // exception.
            try {
                if (decoder != null) decoder.destroy();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        return params;
    }

    public static boolean isHeaderParam(Parameter parameter) {
        return parameter.getAnnotation(HttpHeader.class) != null;
    }

    public static boolean isBodyParam(Parameter parameter) {
        return parameter.getAnnotation(HttpBody.class) != null;
    }

    public static boolean isAuthorizedEntityParam(Parameter parameter) {
        return parameter.getAnnotation(HttpAuthorizedEntity.class) != null;
    }

    public static boolean isSenderAddressParam(Parameter parameter) {
        return parameter.getAnnotation(HttpSenderAddress.class) != null;
    }

    public static String getHeaderName(Parameter parameter) {
        HttpHeader httpHeader = parameter.getAnnotation(HttpHeader.class);
        // Assumes the HttpHeader annotation is present; the dispatcher calls this only after
        // isHeaderParam returned true.
        if (!StringUtils.isNullOrEmpty(httpHeader.value())) return httpHeader.value().toLowerCase();
        return parameter.getName().toLowerCase();
    }

    public static String getParamName(Parameter parameter) {
        HttpParam httpParam = parameter.getAnnotation(HttpParam.class);
        // The annotation may be missing on a parameter with no recognised annotation. The fallback
        // uses the reflective parameter name, which is a synthetic name such as arg0 unless the
        // class was compiled with parameter names kept.
        if (httpParam != null && !httpParam.value().isEmpty()) {
            // Request parameter keys are stored lower-cased
            return httpParam.value().toLowerCase();
        }
        return parameter.getName().toLowerCase();
    }

    public static String getDefaultHeaderValue(Parameter parameter) {
        HttpHeader httpHeader = parameter.getAnnotation(HttpHeader.class);
        // Like getHeaderName, this requires the HttpHeader annotation to be present.
        if (httpHeader.shouldUseDefault()) return httpHeader.defaultValue();
        return null;
    }

    public static String getDefaultParamValue(Parameter parameter) {
        HttpParam httpParam = parameter.getAnnotation(HttpParam.class);
        if (httpParam != null && httpParam.shouldUseDefault()) return httpParam.defaultValue();
        return null;
    }

    public static boolean isSuccessHttpCode(int httpCode) {
        // The range is inclusive at both ends, so 200 and 299 count as success, while 199 and 300
        // do not.
        if (200 <= httpCode && httpCode <= 299) return true;
        return false;
    }

}
