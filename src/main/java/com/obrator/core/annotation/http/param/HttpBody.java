/*
 * Memberless runtime marker for method parameters, meta-annotated with BeanComponent; its presence
 * is the only information it carries.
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
public @interface HttpBody {

}
