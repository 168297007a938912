/*
 * Gathers the static reflection checks that the bean helpers rely on. These cover annotation tests
 * on fields, classes and methods, the void-return test, the test for whether a class can be
 * instantiated, constructor choice and field collection up the class hierarchy. The field tests
 * return false for null, while the isPreferred overloads expect a non-null argument.
 */
package com.obrator.bean.utils;

import com.obrator.bean.annotation.BeanDelayedField;
import com.obrator.bean.annotation.BeanField;
import com.obrator.bean.annotation.helper.BeanPreferred;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class BeanUtils {

  public static boolean isBeanField(Field field) {
    if (field != null) {
      BeanField annotation = field.getAnnotation(BeanField.class);
      return annotation != null;
    }

    return false;
  }

  public static boolean isBeanDelayedField(Field field) {
    if (field != null) {
      BeanDelayedField annotation = field.getAnnotation(BeanDelayedField.class);
      return annotation != null;
    }

    return false;
  }

  public static boolean isPreferred(Class<?> type) {
    // BeanPreferred is not marked @Inherited, so only an annotation on the class itself counts,
    // not one on a superclass.
    if (type.getAnnotation(BeanPreferred.class) != null) {
      return true;
    }

    return false;
  }

  public static boolean isPreferred(Method method) {
    // Only this exact method's annotation counts; an overridden method's annotation is not seen.
    if (method.getAnnotation(BeanPreferred.class) != null) {
      return true;
    }

    return false;
  }

  public static boolean isReturnVoid(Method method) {
    Class<?> returnType = method.getReturnType();

    // Void.class is the boxed type, so methods declared to return Void also count as void.
    return returnType == void.class || returnType == Void.class;
  }

  /**
   * This only checks modifiers, so a concrete class whose constructors are all private still
   * returns true.
   */
  public static boolean isCanCreateInstance(Class<?> instanceClass) {
    if (instanceClass != null) {
      int modifier = instanceClass.getModifiers();
      boolean isAbstract = Modifier.isAbstract(modifier);
      boolean isInterface = Modifier.isInterface(modifier);
      return !isAbstract && !isInterface;
    }

    return false;
  }

  /**
   * getConstructors sees only public constructors. A single public constructor is returned whether
   * or not it is annotated. With several, the first one in array order that is annotated with
   * BeanPreferred is returned. With none public, or none annotated, the result is null.
   */
  public static Constructor getConstructor(Class<?> requiredType) {
    Constructor[] constructors = requiredType.getConstructors();
    if (constructors.length == 1) {
      return constructors[0];
    } else {
      for (Constructor constructor : constructors) {
        if (constructor.isAnnotationPresent(BeanPreferred.class)) {
          return constructor;
        }
      }

      return null;
    }
  }

  /**
   * Lists the class's own declared fields first and then each superclass's, stopping before
   * Object. Private and static fields are included, and a field hidden by a subclass appears once
   * per declaring class; for B extends A, B's fields come before A's.
   */
  public static List<Field> getAllFields(Class<?> type) {
    List<Field> result = new ArrayList<>();
    Field[] fields = type.getDeclaredFields();
    for (Field field : fields) {
      result.add(field);
    }

    type = type.getSuperclass();
    while (type != null && type != Object.class) {
      fields = type.getDeclaredFields();
      for (Field field : fields) {
        result.add(field);
      }

      type = type.getSuperclass();
    }

    return result;
  }


}
