/*
 * Loads configuration objects for every concrete class annotated with BeanConfiguration and
 * registers each one in the container under that class. For each type, the reader class named in
 * the annotation is created fresh and asked to load the annotation's value into an instance of the
 * type. A null result is logged and skipped, so that type never becomes a component. Any exception
 * stops the whole pass with a BeanException, and the types handled before it stay registered.
 */
package com.obrator.bean.helper;

import com.obrator.bean.AbstractBeanContainer;
import com.obrator.bean.annotation.BeanConfiguration;
import com.obrator.bean.exception.BeanException;
import com.obrator.bean.utils.BeanUtils;
import com.obrator.support.config.IConfigReader;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanConfigHelper {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private AbstractBeanContainer container;

  public BeanConfigHelper(AbstractBeanContainer container) {
    this.container = container;
  }

  public void wire() {
    Set<Class<?>> configurationTypes = container.getScanner().scanAnnotatedType(BeanConfiguration.class);
    for (Class<?> configurationType : configurationTypes) {
      if (!BeanUtils.isCanCreateInstance(configurationType)) {
        continue;
      }
      BeanConfiguration annotation = configurationType.getAnnotation(BeanConfiguration.class);
      try {
        // The reader class needs a no-argument constructor, or wiring aborts.
        IConfigReader configReader = annotation.reader().newInstance();
        Object instance = configReader.load(annotation.value(), configurationType);
        // A null from the reader is not an error here, and the loop moves on to the next type.
        if (instance != null) {
          logger.info("[BeanConfiguration] Init {} with {}", configurationType, instance.toString());
          container.addComponent(configurationType, instance);
        } else {
          logger.error("Couldn't load configuration from [classpath/{}] in {}", annotation.value(), configurationType);
        }
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        // Only a message is passed to BeanException, so the original exception survives only as
        // text appended to that message.
        throw new BeanException(String.format("Couldn't load configuration from [classpath/%s] in %s: %s", annotation.value(), configurationType, e));
      }
    }
  }

}
