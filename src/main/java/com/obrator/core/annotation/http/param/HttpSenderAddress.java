/*
 * Memberless marker for method parameters, retained at runtime so reflection can detect it.
 */
package com.obrator.core.annotation.http.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface HttpSenderAddress {
}
