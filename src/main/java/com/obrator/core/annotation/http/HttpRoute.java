/*
 * Runtime annotation holding a required route string and an HTTP method that defaults to GET; it
 * fits both methods and types.
 */
package com.obrator.core.annotation.http;

import com.obrator.core.constants.http.HttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface HttpRoute {
    String value();

    HttpMethod method() default HttpMethod.GET;
}
