/*
 * Turns a Netty FullHttpRequest into a snapshot holding the decoded path, a route key of the form
 * path[METHOD], the sender address, lower-cased headers, the raw body text and a flat parameter
 * map. All parsing happens once in the constructor, and the getters only read those results back.
 * The detected method decides the parameter source: query string for GET, form attributes from the
 * body for POST.
 */
package com.obrator.core.message.http;

import com.obrator.core.constants.http.HttpMethod;
import com.obrator.utils.StringUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParsedHttpRequest {

    private final FullHttpRequest originalRequest;
    private final QueryStringDecoder queryStringDecoder;
    private final String uri;
    private final String route;
    private final HttpMethod httpMethod;
    private final SocketAddress senderAddress;
    private final Map<String, String> headers;
    private final Map<String, Object> params;
    private final String body;

    public ParsedHttpRequest(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        this.originalRequest = request;
        this.queryStringDecoder = new QueryStringDecoder(request.uri());
        this.uri = request.uri();
        // The route keeps the path without its query string, so GET /user/info?id=7 becomes
        // "/user/info[GET]".
        this.route = String.format("%s[%s]", this.queryStringDecoder.path(), request.method());
        // Must be assigned before parseRequestParam runs, because its switch reads httpMethod; a
        // switch on a still-null enum would throw NullPointerException.
        this.httpMethod = parseHttpMethod();
        this.senderAddress = ctx.channel().remoteAddress();
        this.headers = parseRequestHeader();
        // Read before the form decoder moves the content's reader index to its end.
        this.body = StringUtils.toString(request.content());
        this.params = parseRequestParam();
    }

    public FullHttpRequest getOriginalRequest() {
        return originalRequest;
    }

    public QueryStringDecoder getQueryStringDecoder() {
        return queryStringDecoder;
    }

    public String getUri() {
        return uri;
    }

    public String getRoute() {
        return route;
    }

    public SocketAddress getSenderAddress() {
        return senderAddress;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "{"
                + "route='" + route + '\''
                + ", senderAddress=" + senderAddress
                + ", headers=" + headers
                + ", params=" + params
                + ", body='" + body + '\''
                + '}';
    }

    /**
     * Maps only GET and POST; every other Netty method, such as PUT or DELETE, is treated as GET,
     * so its parameters are taken from the query string and its body is not decoded as a form.
     */
    private HttpMethod parseHttpMethod() {
        if (originalRequest.method() == io.netty.handler.codec.http.HttpMethod.GET) {
            return HttpMethod.GET;
        } else if (originalRequest.method() == io.netty.handler.codec.http.HttpMethod.POST) {
            return HttpMethod.POST;
        }
        return HttpMethod.GET;
    }

    /**
     * Keys are lower-cased so later lookups do not depend on header case; when a header name
     * appears more than once, the last value iterated overwrites the earlier ones.
     */
    private Map<String, String> parseRequestHeader() {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> header : originalRequest.headers()) {
            result.put(header.getKey().toLowerCase(), header.getValue());
        }
        return result;
    }

    private Map<String, Object> parseRequestParam() throws Exception {
        Map<String, Object> result;
        switch (httpMethod) {
            case GET: {
                result = parseGetRequestParam();
                break;
            }
            case POST: {
                result = parsePostRequestParam();
                break;
            }
            default: {
                result = new HashMap<>();
                break;
            }
        }
        return result;
    }

    /**
     * Keeps only the first value of a repeated parameter, so ?a=1&a=2 yields a=1; names are
     * lower-cased, so "ID" and "id" collide and the later entry wins.
     */
    private Map<String, Object> parseGetRequestParam() {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : queryStringDecoder.parameters().entrySet()) {
            result.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
        }
        return result;
    }

    /**
     * Collects only plain form attributes; file uploads and other data types are skipped. Repeated
     * or case-variant names keep the last value. destroy() runs in finally so the decoder is
     * released even when decoding throws, and the exception still propagates out of the
     * constructor.
     */
    private Map<String, Object> parsePostRequestParam() throws Exception {
        Map<String, Object> result = new HashMap<>();
        HttpPostRequestDecoder decoder = null;
        try {
            decoder = new HttpPostRequestDecoder(originalRequest);
            List<InterfaceHttpData> dataList = decoder.getBodyHttpDatas();
            for (InterfaceHttpData data : dataList) {
                if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute) {
                    Attribute attribute = (Attribute) data;
                    result.put(attribute.getName().toLowerCase(), attribute.getValue());
                }
            }
        } finally {
            if (decoder != null) {
                decoder.destroy();
            }
        }
        return result;
    }

}
