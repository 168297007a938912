/*
 * Keeps one instance per registered class in a map and finds instances either by exact class or by
 * any registered class that is assignable to the requested type. Subclasses store instances
 * through addComponent and read them back through getComponent, so a lookup only sees what was
 * added before it. getComponentWithAnnotation checks the runtime class of each stored instance,
 * not its key.
 */
package com.obrator.bean;

import com.obrator.bean.exception.BeanException;
import com.obrator.bean.utils.BeanUtils;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBeanContainer {
    /**
     * The logger is named after the BeanContainer subclass, so messages from this base class
     * appear under that category.
     */
    protected static final Logger logger = LoggerFactory.getLogger(BeanContainer.class);

    /**
     * Keys are the classes given at registration, which need not be the runtime class of the
     * value; adding under an existing key replaces the earlier instance.
     */
    private Map<Class<?>, Object> singletonComponents = new HashMap<>();
    protected ReflectionScanner scanner = new ReflectionScanner();

    /**
     * An exact key match wins; otherwise every assignable entry is collected. Example: if ServiceA
     * and ServiceB both implement Service and only ServiceB passes BeanUtils.isPreferred,
     * getComponent(Service.class) returns ServiceB. If neither passes, it throws; if nothing is
     * assignable, it returns null.
     */
    public <T> T getComponent(Class<T> type) {
        T component = (T) singletonComponents.get(type);
        if (component != null) {
            return component;
        }

        // handle get super class or interface instance
        List<Map.Entry<Class<?>, Object>> availableComponents = new ArrayList<>();
        for (Map.Entry<Class<?>, Object> entry : singletonComponents.entrySet()) {
            // if type equal or super of key class
            if (type.isAssignableFrom(entry.getKey())) {
                availableComponents.add(entry);
            }
        }

        List<Map.Entry<Class<?>, Object>> preferredComponents = new ArrayList<>();
        for (Map.Entry<Class<?>, Object> entry : availableComponents) {
            if (BeanUtils.isPreferred(entry.getKey())) {
                preferredComponents.add(entry);
            }
        }

        // With a single match, preference is never checked.
        if (availableComponents.size() > 1) {
            if (preferredComponents.isEmpty()) {
                throw new BeanException(String.format("Multiple component for %s isn't preferred", type));
            } else if (preferredComponents.size() > 1) {
                throw new BeanException(String.format("Multiple component for %s is preferred", type));
            } else {
                component = (T) preferredComponents.get(0).getValue();
            }
        } else if (availableComponents.size() == 1) {
            component = (T) availableComponents.get(0).getValue();
        }

        return component;
    }

    public List<Object> getComponentWithAnnotation(Class<? extends Annotation> type) {
        List<Object> components = new ArrayList<>();
        for (Object component : singletonComponents.values()) {
            if (component.getClass().getAnnotation(type) != null) {
                components.add(component);
            }
        }

        return components;
    }

    public int getSingletonCount() {
        return singletonComponents.size();
    }

    public ReflectionScanner getScanner() {
        return this.scanner;
    }

    public <T> void addComponent(Class<T> type, Object instance) {
        singletonComponents.put(type, instance);
    }

    public <T> void removeComponent(Class<T> type) {
        singletonComponents.remove(type);
    }

    public <T> boolean containComponent(Class<T> type) {
        return singletonComponents.containsKey(type);
    }
}
