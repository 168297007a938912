/*
 * Builds one Reflections index in the constructor over a package prefix, with com.obrator as the
 * fallback, and answers queries for annotated types, fields and methods and for subtypes from that
 * index. Each query method relies on the matching scanner registered at construction.
 */
package com.obrator.bean;

import com.obrator.bean.exception.BeanException;
import com.obrator.utils.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.FieldAnnotationsScanner;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;

public class ReflectionScanner {

    private static final String DEFAULT_PACKAGE = "com.obrator";
    private Reflections reflections;

    public ReflectionScanner() {
        this(DEFAULT_PACKAGE);
    }

    public ReflectionScanner(String packageName) {
        if (StringUtils.isNullOrEmpty(packageName)) packageName = DEFAULT_PACKAGE;
        this.reflections = new Reflections(packageName,
                new Scanner[]{
                        new TypeAnnotationsScanner(),
                        new SubTypesScanner(),
                        new FieldAnnotationsScanner(),
                        new MethodAnnotationsScanner()
                });
    }

    /**
     * Follows meta-annotations. If an annotation type itself carries requiredClass, types
     * annotated with that annotation are added as well. Example: an annotation marked with
     * BeanComponent brings its own annotated classes into the result.
     */
    public Set<Class<?>> scanAnnotatedType(Class<? extends Annotation> requiredClass) throws BeanException {
        Set<Class<?>> set = reflections.getTypesAnnotatedWith(requiredClass);
        // iterate over a copy so sub results can be added to the set
        for (Class<?> clazz : new HashSet<>(set)) {
            if (clazz.isAnnotation()) {
                Set<Class<?>> subSet = scanAnnotatedType(clazz.asSubclass(Annotation.class));
                set.addAll(subSet);
            }
        }

        return set;
    }

    public Set<Field> scanAnnotatedField(Class<? extends Annotation> requiredClass) throws BeanException {
        return reflections.getFieldsAnnotatedWith(requiredClass);
    }

    public Set<Method> scanAnnotatedMethod(Class<? extends Annotation> requiredClass) throws BeanException {
        return reflections.getMethodsAnnotatedWith(requiredClass);
    }

    public Set<Class<?>> scanSubTypeOf(Class type) {
        return reflections.getSubTypesOf(type);
    }
}
