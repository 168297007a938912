/*
 * Memberless method marker kept at runtime, so reflection-based scanning such as
 * scanAnnotatedMethod can see it.
 */
package com.obrator.bean.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BeanDelayedMethod {
}
