package com.obrator.core.annotation.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Add this field to HTTP operation marks it should be a secure operation and usually need the client identity.</p>
 *
 * <p>When accessing the secure operation, token which pushed by client will be checked.</p>
 *
 * <p>User id can be retrieved by add {@code IAuthorizedEntity} to the method parameters.</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HttpAuthorize {

    /**
     * <p>Indicates that a new user will be create if the given provider with the access-token has not been associated to
     * any user yet.</p>
     */
    boolean isCreateNewUser() default false;

}
