/*
 * Memberless class marker kept at runtime, so ReflectionScanner.scanAnnotatedType can find it,
 * including through annotations marked with it.
 */
package com.obrator.bean.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BeanComponent {
}
