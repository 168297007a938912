/*
 * Runs the factory methods annotated with BeanMethod and registers what they return as components,
 * keyed by each method's declared return type. wire sorts the scanned methods into three lists and
 * then runs the non-void ones at once. The void BeanMethod and BeanDelayedMethod methods are only
 * stored, and they run when runVoidBeanMethods is called later, so wire must come first. Each
 * method runs on an instance of its declaring class taken from the container, and its parameters
 * come from the container's buildArguments.
 */
package com.obrator.bean.helper;

import com.obrator.bean.BeanContainer;
import com.obrator.bean.annotation.BeanDelayedMethod;
import com.obrator.bean.annotation.BeanMethod;
import com.obrator.bean.exception.BeanException;
import com.obrator.bean.utils.BeanUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanMethodHelper {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private BeanContainer container;

  /**
   * These lists are held between calls because wire fills them and runVoidBeanMethods reads them
   * later.
   */
  private List<Method> pendingMethods = new ArrayList<>();
  private List<Method> pendingVoidMethods = new ArrayList<>();
  private List<Method> pendingVoidDelayedMethods = new ArrayList<>();

  public BeanMethodHelper(BeanContainer container) {
    this.container = container;
  }

  public void wire() {
    Set<Method> methods = container.getScanner().scanAnnotatedMethod(BeanMethod.class);
    for (Method method : methods) {
      if (BeanUtils.isReturnVoid(method)) {
        pendingVoidMethods.add(method);
      } else {
        pendingMethods.add(method);
      }
    }

    // Delayed methods must return void or Void, and the first non-void one aborts wire before any
    // factory method has run.
    methods = container.getScanner().scanAnnotatedMethod(BeanDelayedMethod.class);
    for (Method method : methods) {
      if (BeanUtils.isReturnVoid(method)) {
        pendingVoidDelayedMethods.add(method);
      } else {
        throw new BeanException(String.format("[BeanMethod] delayed bean method can only be used in void method, method=%s", method));
      }
    }

    // This count covers only the non-void factory methods, not the void ones stored for later.
    logger.info("[BeanMethod] Found {} methods", pendingMethods.size());
    runBeanMethods();
  }

  private void runBeanMethods() {
    // Maps each return type to the method chosen so far, so that only one producer per type
    // survives.
    Map<Class<?>, Method> pendingMethodsReturnTypes = new HashMap<>();
    // iterate over a copy so duplicates can be removed from pendingMethods
    for(Method newMethod : new ArrayList<>(pendingMethods)) {
      Method existedMethod = pendingMethodsReturnTypes.get(newMethod.getReturnType());
      if (existedMethod == null) {
        pendingMethodsReturnTypes.put(newMethod.getReturnType(), newMethod);
      } else {
        // When two methods return the same type, exactly one of them must be annotated with
        // BeanPreferred. For example, if plain A and preferred B both return DataSource, A is
        // removed and B is kept. A later plain C returning DataSource is then dropped, while two
        // plain methods or two preferred methods raise an error.
        if (BeanUtils.isPreferred(existedMethod)) {
          if (!BeanUtils.isPreferred(newMethod)) {
            pendingMethods.remove(newMethod);
          } else {
            throw new BeanException(String.format("Both methods is preferred, existedMethod=%s, newMethod=%s", existedMethod, newMethod));
          }
        } else {
          if (!BeanUtils.isPreferred(newMethod)) {
            throw new BeanException(String.format("Both methods is not preferred, existedMethod=%s, newMethod=%s", existedMethod, newMethod));
          } else {
            pendingMethods.remove(existedMethod);
            pendingMethodsReturnTypes.put(newMethod.getReturnType(), newMethod);
          }
        }
      }
    }

    // Runs the methods left after de-duplication, and each return value is registered under the
    // declared return type, not under its runtime class.
    for (Method method : pendingMethods) {
      try {
        Object declaringInstance = container.getOrCreateInstance(method.getDeclaringClass());
        method.setAccessible(true);
        Object instance;
        if (method.getParameterCount() == 0) {
          instance = method.invoke(declaringInstance);
        } else {
          Object[] paramInstances = container.buildArguments(method.getParameters());
          instance = method.invoke(declaringInstance, paramInstances);
        }
        container.addComponent(method.getReturnType(), instance);
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        throw new BeanException(String.format("Couldn't run bean method %s", method.getName()), e);
      }
    }
  }

  /**
   * Runs every plain void method before every delayed one. The lists are never cleared, so a
   * second call invokes all of them again.
   */
  public void runVoidBeanMethods() {
    for (Method method : pendingVoidMethods) {
      callVoidBeanMethod(method);
    }
    for (Method method : pendingVoidDelayedMethods) {
      callVoidBeanMethod(method);
    }
  }

  /**
   * Any return value is discarded, and a failure is wrapped with its cause in a BeanException.
   */
  private void callVoidBeanMethod(Method method){
    try {
      Object declaringInstance = container.getOrCreateInstance(method.getDeclaringClass());
      method.setAccessible(true);
      if(method.getParameterCount() == 0) {
        method.invoke(declaringInstance);
      } else {
        Object[] paramInstances = container.buildArguments(method.getParameters());
        method.invoke(declaringInstance, paramInstances);
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      throw new BeanException(String.format("Couldn't run bean method %s", method.getName()), e);
    }
  }

}
