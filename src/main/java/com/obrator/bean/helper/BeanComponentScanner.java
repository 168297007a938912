/*
 * Collects the classes that the container's scanner finds annotated with BeanComponent and returns
 * them as a new list. Abstract classes and interfaces are dropped, so callers get only concrete
 * types.
 */
package com.obrator.bean.helper;

import com.obrator.bean.AbstractBeanContainer;
import com.obrator.bean.annotation.BeanComponent;
import com.obrator.bean.utils.BeanUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanComponentScanner {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private AbstractBeanContainer container;

  public BeanComponentScanner(AbstractBeanContainer container) {
    this.container = container;
  }

  public List<Class<?>> scan() {
    List<Class<?>> pendingComponents = new ArrayList<>();
    Set<Class<?>> components = container.getScanner().scanAnnotatedType(BeanComponent.class);
    for (Class<?> component : components) {
      // A type that is abstract or an interface is skipped quietly rather than rejected, because
      // reflection can't build an instance of it.
      if (!BeanUtils.isCanCreateInstance(component)) {
        continue;
      }
      pendingComponents.add(component);
    }

    // The count logged is taken after filtering, so a scan that finds 5 annotated types of which 2
    // are interfaces logs 3.
    logger.info("[BeanComponent] Found {} components", pendingComponents.size());
    return pendingComponents;
  }

}
