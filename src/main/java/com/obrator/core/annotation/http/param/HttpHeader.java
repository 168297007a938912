/*
 * Runtime parameter annotation with a name string, a default value string and a shouldUseDefault
 * flag, all optional, defaulting to empty strings and false.
 */
package com.obrator.core.annotation.http.param;

import com.obrator.bean.annotation.BeanComponent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@BeanComponent
public @interface HttpHeader {
    String value() default "";

    String defaultValue() default "";

    boolean shouldUseDefault() default false;
}
