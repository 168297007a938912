/*
 * Runtime method annotation naming the IHttpAuthenticationHandler type to use for that method;
 * isCreateNewUser is optional and defaults to false.
 */
package com.obrator.core.annotation.http;

import com.obrator.core.handler.http.support.IHttpAuthenticationHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HttpAuthorizeHandler {
    Class<? extends IHttpAuthenticationHandler> value();

    boolean isCreateNewUser() default false;
}
