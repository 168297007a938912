/*
 * Class marker kept at runtime. It carries a string value that is empty by default and a reader
 * class implementing IConfigReader, which defaults to ConfigPropertiesReader.
 */
package com.obrator.bean.annotation;

import com.obrator.support.config.ConfigPropertiesReader;
import com.obrator.support.config.IConfigReader;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BeanConfiguration {
    String value() default "";

    Class<? extends IConfigReader> reader() default ConfigPropertiesReader.class;
}
