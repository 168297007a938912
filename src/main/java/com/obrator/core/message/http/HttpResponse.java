/*
 * Carries an HTTP status code, an application logic code and an optional text body as the result
 * of an HTTP exchange. Instances are built directly, through the ok and error factories, or from
 * an Apache HttpClient response whose status and entity are read in the constructor. Success is
 * judged from the HTTP status alone, and the logic code is only carried along for the caller to
 * inspect.
 */
package com.obrator.core.message.http;

import com.obrator.core.constants.BaseLogicCode;
import com.obrator.core.utils.http.HttpParamUtils;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class HttpResponse {

    private int httpCode;
    private int logicCode;
    private String data;

    public HttpResponse() {
    }

    public HttpResponse(int httpCode, int logicCode) {
        this.httpCode = httpCode;
        this.logicCode = logicCode;
    }

    public HttpResponse(int httpCode, int logicCode, String data) {
        this.httpCode = httpCode;
        this.logicCode = logicCode;
        this.data = data;
    }

    /**
     * Reads the status code and the whole entity body as UTF-8 text; with no entity, such as for
     * 204, data stays null. The response is not closed here, so the caller still has to close it.
     */
    public HttpResponse(CloseableHttpResponse response, int logicCode) throws Exception {
        this.httpCode = response.getStatusLine().getStatusCode();
        this.logicCode = logicCode;
        this.data = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }

    public int getHttpCode() {
        return httpCode;
    }

    /**
     * Only httpCode is passed to the check, so logicCode plays no part: a response with a failing
     * logic code can still report success here.
     */
    public boolean isSuccess() {
        return HttpParamUtils.isSuccessHttpCode(httpCode);
    }

    public int getLogicCode() {
        return logicCode;
    }

    public String getData() {
        return data;
    }

    /**
     * Delegates to ok(String) with null data, giving status 200, BaseLogicCode.SUCCESS and no
     * body.
     */
    public static HttpResponse ok() {
        return HttpResponse.ok(null);
    }

    public static HttpResponse ok(String data) {
        return new HttpResponse(200, BaseLogicCode.SUCCESS, data);
    }

    /**
     * Leaves data null; use the three-argument form to attach a body.
     */
    public static HttpResponse error(int httpStatusCode, int logicCode) {
        return new HttpResponse(httpStatusCode, logicCode);
    }

    public static HttpResponse error(int httpStatusCode, int logicCode, String data) {
        return new HttpResponse(httpStatusCode, logicCode, data);
    }

}
