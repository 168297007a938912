/*
 * Runtime type annotation, meta-annotated with BeanComponent, that tags a class with one required
 * int value that has no default.
 */
package com.obrator.core.annotation.socket;

import com.obrator.bean.annotation.BeanComponent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@BeanComponent
public @interface SocketHandler {
    int value();
}
