/*
 * Builds the argument array for a reflected handler method, one slot per parameter in declaration
 * order. Each parameter is classified in a fixed order: header, sender address, authorized entity,
 * body, and otherwise request param. Header and param values are converted from strings to the
 * parameter type, falling back to a declared default when absent. A missing value with no default,
 * or an entity parameter without an authenticated entity, throws. HttpHandlerDispatcher turns that
 * exception into a 400 reply.
 */
package com.obrator.core.dispatcher.http.handler;

import com.obrator.core.authentication.IAuthorizedEntity;
import com.obrator.core.message.http.ParsedHttpRequest;
import com.obrator.core.utils.http.HttpParamUtils;
import com.obrator.utils.ConverterUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Map;

public class HttpHandlerArgumentBuilder {

    public Object[] buildArgument(Method handlerMethod,
                                  ParsedHttpRequest request,
                                  IAuthorizedEntity authorizedEntity) throws Exception {
        Parameter[] parameters = handlerMethod.getParameters();
        Object[] result = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter param = parameters[i];

            // The checks run in order and the first match wins. Any parameter that matches none of
            // the first four kinds is treated as a request param.
            if (HttpParamUtils.isHeaderParam(param)) {
                result[i] = buildRequestHeader(request, param);
                // A null here means the header is absent and has no default, or that conversion
                // yielded null.
                if (result[i] == null) {
                    throw new Exception(String.format(
                            "[%s] Can't mapping %s of header=%s to null, sender=%s",
                            request.getRoute(),
                            param,
                            HttpParamUtils.getHeaderName(param),
                            request.getSenderAddress()));
                }

                continue;
            }

            if (HttpParamUtils.isSenderAddressParam(param)) {
                result[i] = request.getSenderAddress();
                continue;
            }

            if (HttpParamUtils.isAuthorizedEntityParam(param)) {
                if (authorizedEntity == null) {
                    throw new Exception(String.format(
                            "[%s] Can't mapping %s of param=%s because of unauthorized. Add @HttpAuthorize to your handler method, sender=%s",
                            request.getRoute(),
                            param,
                            HttpParamUtils.getParamName(param),
                            request.getSenderAddress()));
                }
                result[i] = authorizedEntity;
                continue;
            }

            if (HttpParamUtils.isBodyParam(param)) {
                // The body is passed as is, with no conversion and no null check.
                result[i] = request.getBody();
                continue;
            }

            result[i] = buildRequestParam(request, param);
            if (result[i] == null) {
                throw new Exception(String.format(
                        "[%s] Can't mapping %s of param=%s to null, sender=%s",
                        request.getRoute(),
                        param,
                        HttpParamUtils.getParamName(param),
                        request.getSenderAddress()));
            }
        }

        return result;
    }

    private Object buildRequestHeader(ParsedHttpRequest request, Parameter param) {
        Map<String, String> headers = request.getHeaders();
        // The header is looked up by the name HttpParamUtils derives from the parameter.
        String value = headers.get(HttpParamUtils.getHeaderName(param));
        if (value == null) {
            // The default is returned unconverted, unlike a present header value, which goes
            // through ConverterUtils.
            return HttpParamUtils.getDefaultHeaderValue(param);
        }
        return ConverterUtils.stringTo(value, param.getType());
    }

    private Object buildRequestParam(ParsedHttpRequest request, Parameter param) {
        Map<String, Object> params = request.getParams();

        Object parsedParam = params.get(HttpParamUtils.getParamName(param));
        // A param found in the request takes precedence over the default.
        if (parsedParam == null) {
            parsedParam = HttpParamUtils.getDefaultParamValue(param);
        }

        if (parsedParam != null) {
            // Both request values and defaults pass through String.valueOf before conversion. For
            // example, a default held as Integer 5 becomes "5" and is then converted to the
            // parameter's type.
            return ConverterUtils.stringTo(String.valueOf(parsedParam), param.getType());
        }

        // Null tells buildArgument that the param is absent and has no default, and buildArgument
        // then throws.
        return null;
    }
}
