/*
 * Injects instances from the container into annotated fields that were gathered elsewhere as
 * entries pairing a field with the object that owns it. wire handles every BeanField entry before
 * any BeanDelayedField entry. Each entry is resolved through the container, set by reflection and
 * then removed from the caller's list. On success the lists end empty; on failure they hold the
 * failing entry and all entries after it. The lists passed in must therefore support removal
 * through their iterator.
 */
package com.obrator.bean.helper;

import com.obrator.bean.BeanContainer;
import com.obrator.bean.annotation.BeanDelayedField;
import com.obrator.bean.annotation.BeanField;
import com.obrator.bean.exception.BeanException;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanFieldHelper {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private BeanContainer container;

  public BeanFieldHelper(BeanContainer container) {
    this.container = container;
  }

  public void wire(List<Map.Entry<Field, Object>> pendingFields, List<Map.Entry<Field, Object>> pendingDelayedFields) {
    wireFields(pendingFields, false);
    wireFields(pendingDelayedFields, true);
  }

  private void wireFields(List<Map.Entry<Field, Object>> pendingFields, boolean isBeanDelayedField) {
    Iterator<Map.Entry<Field, Object>> iterator = pendingFields.iterator();
    while(iterator.hasNext()) {
      Map.Entry<Field, Object> entry = iterator.next();
      // The owning object must be non-null, since its class name is read here before anything
      // else.
      logger.trace("Start init field {} in class {}", entry.getKey().getName(),
        entry.getValue().getClass().getName());

      Object declaringInstance = entry.getValue();
      Field field = entry.getKey();
      Object fieldInstance = bindingBeanField(field, isBeanDelayedField);
      // A missing instance, or one the field can't take, aborts wiring, and this entry and the
      // later ones stay in the list.
      if (fieldInstance == null) {
        throw new BeanException(String.format("Couldn't initialize field %s in class %s", field, field.getDeclaringClass()));
      }
      try {
        // This lifts Java access checks so that private fields can be set.
        field.setAccessible(true);
        field.set(declaringInstance, fieldInstance);
        logger.trace("BeanField field {} in class {}", field.getName(), declaringInstance.getClass().getName());
      } catch (Exception e) {
        logger.error("Couldn't initialize field {} in class {}", field, field.getDeclaringClass(), e);
        throw new BeanException(String.format("Couldn't initialize field %s in class %s", field, field.getDeclaringClass()), e);
      }
      // Removal happens only after a successful set, which is what leaves failed entries in the
      // list.
      iterator.remove();
    }
  }

  /**
   * Chooses the type to ask the container for. A field declared as IService with value
   * ServiceImpl.class requests ServiceImpl; with value Object.class it requests IService, the
   * declared type.
   */
  private Object bindingBeanField(Field field, boolean isBeanDelayedField) {
    Class<?> classType;
    // The annotation read must match the list the field came from, since the annotation object is
    // used without a null check.
    if (isBeanDelayedField) {
      BeanDelayedField annotation = field.getAnnotation(BeanDelayedField.class);
      classType = annotation.value();
    } else {
      BeanField annotation = field.getAnnotation(BeanField.class);
      classType = annotation.value();
    }

    if (classType != Object.class) {
      return container.getOrCreateInstance(classType);
    }

    return container.getOrCreateInstance(field.getType());
  }

}
