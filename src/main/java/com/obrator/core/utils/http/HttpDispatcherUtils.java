/*
 * Fills one argument for each handler method parameter, choosing its source by the parameter's
 * annotation: a header, the body, the authorized entity, the sender address, or otherwise a
 * request parameter. Header and parameter names are looked up lower-cased through
 * HttpParameterUtils, which is how that class builds the header and parameter maps. Text values
 * are converted to the parameter's declared type by ConverterUtils. A missing header or parameter
 * with no default, or an authorized-entity parameter without an entity, aborts the whole build
 * with an exception naming the route and the sender.
 */
package com.obrator.core.utils.http;

import com.obrator.core.authentication.IAuthorizedEntity;
import com.obrator.utils.ConverterUtils;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * <p>Builds the argument list of a handler method from the headers, parameters, body, sender address and authorized
 * entity of an HTTP request, based on the annotations of each method parameter.</p>
 */
public class HttpDispatcherUtils {

    /**
     * The result keeps the order of method.getParameters(), so it lines up one-to-one with the
     * method's signature when invoked reflectively.
     */
    public static Object[] buildArgumentsForHandler(Method method,
                                                    SocketAddress socketAddress,
                                                    Map<String, String> headers,
                                                    Map<String, Object> params,
                                                    ByteBuf body,
                                                    String route,
                                                    IAuthorizedEntity authorizedEntity) throws Exception {
        Parameter[] parameters = method.getParameters();
        Object[] objects = new Object[parameters.length];

        // The branches are tested in a fixed order, so a parameter with several of these
        // annotations is handled by the first match. A parameter with none of them falls through
        // to the request-parameter branch and is keyed by its own name.
        for (int i = 0; i < parameters.length; ++ i) {

            Parameter parameter = parameters[i];
            if (HttpParameterUtils.isHeaderParam(parameter)) {

                // Handle for HttpHeader parameter.

                String v = headers.get(HttpParameterUtils.getHeaderName(parameter));
                // A header that is present always wins over the default. For example, a header
                // value "5" for an int parameter is converted directly and the default is never
                // read.
                if (v != null) objects[i] = ConverterUtils.stringTo(v, parameter.getType());
                else {

                    // The default is used only when the header is absent and the annotation's
                    // shouldUseDefault flag is set; otherwise this returns null and the slot stays
                    // empty.
                    String possibleHeaderValue = HttpParameterUtils.getDefaultHeaderValue(parameter);

                    if (possibleHeaderValue != null) {
                        objects[i] = ConverterUtils.stringTo(possibleHeaderValue, parameter.getType());
                    }

                }

                // Any path that leaves the slot null fails here, whether the header was absent
                // with no default or the conversion itself gave null.
                if (objects[i] == null) {
                    throw new Exception(
                            String.format(
                                    "[%s] Can't mapping %s of header=%s to null, sender=%s",
                                    route,
                                    parameter,
                                    HttpParameterUtils.getHeaderName(parameter),
                                    socketAddress
                            )
                    );
                }

            } else if (HttpParameterUtils.isBodyParam(parameter)) {

                // Handle for HttpBody parameter.

                if (body != null && body.readableBytes() > 0) {
                    // The whole readable region is decoded as UTF-8. Netty's toString with a
                    // charset leaves the reader index where it was.
                    String b = body.toString(StandardCharsets.UTF_8);
                    objects[i] = ConverterUtils.stringTo(b, parameter.getType());
                } else {
                    // An absent or empty body yields a null argument rather than an exception,
                    // unlike missing headers and parameters.
                    objects[i] = null;
                }

            } else if (HttpParameterUtils.isAuthorizedEntityParam(parameter)) {

                // Handle for HttpAuthorizedEntity parameter.

                if (authorizedEntity != null) {
                    objects[i] = authorizedEntity;
                } else {
                    // The entity is supplied only when authentication produced one for this
                    // request, so the handler needs that step to have run.
                    throw new Exception(
                            String.format(
                                    "[%s] Can't mapping %s of parameter=%s because of unauthorized. Consider add @HttpAuthorize to your controller method, sender=%s",
                                    route,
                                    parameter,
                                    HttpParameterUtils.getParamName(parameter),
                                    socketAddress
                            )
                    );
                }

            } else if (HttpParameterUtils.isSenderAddressParam(parameter)) {

                // Handle for HttpSenderAddress parameter.

                objects[i] = socketAddress;

            } else {

                // Handle for HttpParam parameter.

                Object v = params.get(HttpParameterUtils.getParamName(parameter));
                // GET query values arrive as lists from processGetRequest, because one key may
                // repeat in the query string.
                if (v instanceof List) {

                    // For get request, the parameter can be marked as List<String> because a single parameter key can
                    // be accessed with different value.

                    List<String> vl = (List<String>) v;
                    // An empty list leaves the slot null without an exception and without
                    // consulting a default.
                    if (!vl.isEmpty()) {
                        // With two or more values, the raw list is passed unconverted, so the
                        // parameter must accept a List. For example, ?id=1&id=2 passes the strings
                        // "1" and "2" as a list, while ?id=1 converts "1" to the parameter type.
                        if (vl.size() > 1) objects[i] = v;
                        else objects[i] = ConverterUtils.stringTo(vl.get(0), parameter.getType());
                    }

                } else if (v instanceof String) {
                    // POST form attributes are stored as single strings, so they take this branch.
                    objects[i] = ConverterUtils.stringTo(String.valueOf(v), parameter.getType());
                } else {

                    // The default applies only when the key is missing entirely. Any other
                    // non-null value type is converted from its String.valueOf form.
                    if (v == null) {
                        String possibleParamValue = HttpParameterUtils.getDefaultParamValue(parameter);
                        if (possibleParamValue != null) v = possibleParamValue;
                    }

                    if (v != null) objects[i] = ConverterUtils.stringTo(String.valueOf(v), parameter.getType());
                    else {
                        // Reached only when the key is absent and no default is enabled.
                        throw new Exception(
                                String.format(
                                        "[%s] Can't mapping %s of parameter=%s to null, sender=%s",
                                        route,
                                        parameter,
                                        HttpParameterUtils.getParamName(parameter),
                                        socketAddress
                                )
                        );
                    }
                }

            }

        }

        return objects;
    }

}
