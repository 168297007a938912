/*
 * Runtime method annotation naming the IHttpFilter implementation attached to that method; it is
 * meta-annotated with BeanComponent.
 */
package com.obrator.core.annotation.http;

import com.obrator.bean.annotation.BeanComponent;
import com.obrator.core.handler.http.support.IHttpFilter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@BeanComponent
public @interface HttpFilter {
    Class<? extends IHttpFilter> value();
}
