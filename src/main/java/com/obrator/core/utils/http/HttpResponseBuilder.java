/*
 * Turns the project's `HttpResponse` into a Netty `FullHttpResponse` that is ready to write back
 * to a client. A success sends its data as the body as-is. A failure sends a JSON object holding
 * the logic code and data. Both paths get the same content type, CORS and Content-Length headers.
 */
package com.obrator.core.utils.http;

import com.obrator.core.constants.http.HttpConstants;
import com.obrator.core.message.http.HttpResponse;
import com.obrator.support.JsonService;
import com.obrator.utils.StringUtils;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseBuilder {
    private final Logger logger = LoggerFactory.getLogger(HttpResponseBuilder.class);

    private JsonService jsonService = new JsonService();

    public FullHttpResponse ok() {
        return build(HttpResponse.ok());
    }

    public FullHttpResponse ok(String data) {
        return build(HttpResponse.ok(data));
    }

    public FullHttpResponse error(int httpStatusCode, int logicCode) {
        return build(new HttpResponse(httpStatusCode, logicCode));
    }

    private FullHttpResponse build(HttpResponse httpResponse) {
        FullHttpResponse fullHttpResponse;
        // A success passes its data straight through. Otherwise the logic code and data go into a
        // map keyed by the `HttpConstants` tags and are serialized to JSON.
        if (httpResponse.isSuccess()) {
            fullHttpResponse = build(httpResponse.getHttpCode(), httpResponse.getData());
        }
        else {
            String data = null;
            try {
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put(HttpConstants.ERROR_CODE_TAG, httpResponse.getLogicCode());
                errorMap.put(HttpConstants.DATA_CODE_TAG, httpResponse.getData());
                data = jsonService.writeValueAsString(errorMap);
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
                // If serialization fails, the error body becomes an empty JSON object. Because the
                // finally block builds the response either way, the caller always gets a response
                // carrying the original status code.
                data = "{}";
            }
            finally {
                fullHttpResponse = build(httpResponse.getHttpCode(), data);
            }
        }

        HttpHeaders headers = fullHttpResponse.headers();
        headers.set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
        headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS,"GET,POST");
        // This is set last, from the buffer's readable bytes, so it matches the UTF-8 byte length
        // of the body rather than its character count. A response with no body gets 0.
        headers.set(HttpHeaderNames.CONTENT_LENGTH, fullHttpResponse.content().readableBytes());

        return fullHttpResponse;
    }

    /**
     * Null or empty data produces a response with no content. The status comes from
     * `HttpResponseStatus.valueOf`, so any integer code is accepted.
     */
    private FullHttpResponse build(int httpCode, String data) {
        DefaultFullHttpResponse response;
        if (StringUtils.isNullOrEmpty(data)) {
            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(httpCode));
        }
        else {
            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(httpCode), Unpooled.copiedBuffer(data, CharsetUtil.UTF_8));
        }

        return response;
    }
}
