/*
 * Runtime type annotation, meta-annotated with BeanComponent, that tags a class with an optional
 * string defaulting to empty and an HTTP method defaulting to GET.
 */
package com.obrator.core.annotation.http;

import com.obrator.bean.annotation.BeanComponent;
import com.obrator.core.constants.http.HttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@BeanComponent
public @interface HttpWildcardController {
    String value() default "";

    HttpMethod method() default HttpMethod.GET;
}
