/*
 * Sends outbound HTTP GET and POST calls through one shared, pooled Apache HttpClient built in the
 * static block, and wraps each reply in the project's `HttpResponse`. The public `get` and `post`
 * overloads only differ in which of headers, form data and body they pass as null. Each one builds
 * a request with `createGet` or `createPost` and then hands it to `request`, which runs it, logs
 * and rethrows failures, and always releases the connection and closes the reply.
 */
package com.obrator.core.utils.http;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrator.core.constants.BaseLogicCode;
import com.obrator.core.message.http.HttpResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestHelper {
    private static final Logger logger = LoggerFactory.getLogger(HttpRequestHelper.class);

    /**
     * One client for the whole process, created once in the static initializer and used by every
     * request from every thread.
     */
    private final static CloseableHttpClient httpClient;
    /**
     * Configured below to leave out null fields when POST bodies are turned into JSON.
     */
    private final static ObjectMapper mapper = new ObjectMapper();

    private static final int MAX_CONNECTION = 500;
    private static final int MAX_PER_ROUTE = 500;
    /**
     * The client takes these timeouts in milliseconds, so each of connect, socket read and pool
     * lease may wait up to 20 seconds.
     */
    private static final int TIME_OUT = 20000;

    static {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // Turns off Nagle's algorithm so small requests go out at once instead of waiting to be
        // coalesced.
        SocketConfig socketConfig = SocketConfig.custom().setTcpNoDelay(true).build();
        PoolingHttpClientConnectionManager poolingConnectionManager = new PoolingHttpClientConnectionManager();
        poolingConnectionManager.setMaxTotal(MAX_CONNECTION);
        poolingConnectionManager.setDefaultMaxPerRoute(MAX_PER_ROUTE);
        poolingConnectionManager.setDefaultSocketConfig(socketConfig);

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(TIME_OUT)
                .setSocketTimeout(TIME_OUT)
                .setConnectionRequestTimeout(TIME_OUT)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();

        // With the connection manager marked shared, closing this client would not shut the pool
        // down. `NoConnectionReuseStrategy` means no connection is kept alive after its reply, so
        // the pool caps concurrent connections rather than holding idle ones.
        httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManagerShared(true)
                .setConnectionManager(poolingConnectionManager)
                .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                .build();
    }

    public static HttpResponse get(String uri) throws Exception {
        HttpGet httpGet = createGet(uri, null);
        return request(httpGet);
    }

    public static HttpResponse get(String uri, Map<String, String> headers) throws Exception {
        HttpGet httpGet = createGet(uri, headers);
        return request(httpGet);
    }

    /**
     * `setHeader` replaces any header already set with the same name, so each key in the map
     * yields exactly one header.
     */
    private static HttpGet createGet(String uri, Map<String, String> headers) {
        HttpGet httpGet = new HttpGet(uri);
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpGet.setHeader(entry.getKey(), entry.getValue());
            }
        }

        return httpGet;
    }

    public static HttpResponse post(String uri) throws Exception {
        HttpPost httpPost = createPost(uri, null, null, null);
        return request(httpPost);
    }

    public static HttpResponse post(String uri, Map<String, String> formData) throws Exception {
        HttpPost httpPost = createPost(uri, null, formData, null);
        return request(httpPost);
    }

    public static HttpResponse post(String uri, Object payload) throws Exception {
        HttpPost httpPost = createPost(uri, null, null, payload);
        return request(httpPost);
    }

    public static HttpResponse post(String uri, Map<String, String> headers, Map<String, String> formData) throws Exception {
        HttpPost httpPost = createPost(uri, headers, formData, null);
        return request(httpPost);
    }

    public static HttpResponse post(String uri, Map<String, String> headers, Object body) throws Exception {
        HttpPost httpPost = createPost(uri, headers, null, body);
        return request(httpPost);
    }

    public static HttpResponse post(String uri,
                                Map<String, String> headers,
                                Map<String, String> formData,
                                Object body) throws Exception {
        HttpPost httpPost = createPost(uri, headers, formData, body);
        return request(httpPost);
    }

    /**
     * Form data and body each set the request entity. When both are given, the body is applied
     * last and replaces the form entity.
     */
    private static HttpPost createPost(String uri,
                                       Map<String, String> headers,
                                       Map<String, String> formData,
                                       Object body) throws Exception {
        HttpPost httpPost = new HttpPost(uri);
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpPost.setHeader(entry.getKey(), entry.getValue());
            }
        }

        if (formData != null && !formData.isEmpty()) {
            List<BasicNameValuePair> params = new ArrayList<>();
            for (Map.Entry<String, String> entry : formData.entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            // The form entity encodes the pairs as UTF-8 and carries an
            // `application/x-www-form-urlencoded` content type.
            httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        }

        if (body != null) {
            String content;
            // A String is sent as-is and is not JSON-quoted. Any other object is serialized by
            // Jackson, and a serialization failure propagates out of `post`.
            if (body instanceof String) {
                content = String.valueOf(body);
            } else {
                content = mapper.writeValueAsString(body);
            }
            // `StringEntity` labels the content as text/plain in UTF-8. That label only reaches
            // the wire if the headers map supplies no Content-Type of its own, so JSON bodies need
            // the caller to pass one.
            httpPost.setEntity(new StringEntity(content, StandardCharsets.UTF_8));
        }
        return httpPost;
    }

    /**
     * The `HttpResponse` is built inside the try block, before the finally block releases the
     * connection and closes the reply, so whatever it needs from the reply has to be read in its
     * constructor. If execute returned null, the method returns null.
     */
    private static HttpResponse request(HttpRequestBase request) throws Exception {
        HttpResponse result = null;
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(request);
            if (response != null) {
                result = new HttpResponse(response, BaseLogicCode.SUCCESS);
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The exception is rethrown after logging, so callers see the original failure. The
            // finally block still frees the connection.
            throw e;
        }
        finally {
            try {
                request.releaseConnection();
                if (response != null) {
                    response.close();
                }
            }
            catch (IOException e) {
                // A failure while releasing or closing is only logged, so it never hides the
                // result or an exception that is already being thrown.
                logger.error(e.getMessage(), e);
            }
        }

        return result;
    }
}
