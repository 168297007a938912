package com.obrator.bean;

import com.obrator.bean.annotation.helper.BeanPreferred;
import com.obrator.bean.exception.BeanException;
import com.obrator.bean.helper.BeanComponentScanner;
import com.obrator.bean.helper.BeanConfigHelper;
import com.obrator.bean.helper.BeanFieldHelper;
import com.obrator.bean.helper.BeanMethodHelper;
import com.obrator.bean.utils.BeanUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeanContainer extends AbstractBeanContainer {

    private Set<Class<?>> processingTypes = new HashSet<>();
    private List<Class<?>> pendingComponents;
    private List<Map.Entry<Field, Object>> pendingFields = new ArrayList<>();
    private List<Map.Entry<Field, Object>> pendingDelayedFields = new ArrayList<>();

    /**
     * The order matters. The container registers itself first so beans can depend on it. Scanned
     * types are instantiated only after the config and method helpers run. Fields are wired only
     * once every instance exists. Void bean methods run after that. validateAndCleanUp throws
     * unless the field helper has drained both pending lists.
     */
    public void start() {
        // add BeanContainer instance to container Component
        addComponent(BeanContainer.class, this);

        // invoke scanner
        BeanComponentScanner beanComponentScanner = new BeanComponentScanner(this);
        // getImplementationType reads this list, so calling getOrCreateInstance before start fails
        // on the null list.
        pendingComponents = beanComponentScanner.scan();

        BeanConfigHelper beanConfigHelper = new BeanConfigHelper(this);
        beanConfigHelper.wire();

        BeanMethodHelper beanMethodHelper = new BeanMethodHelper(this);
        beanMethodHelper.wire();

        // instance
        for (Class<?> beanType : pendingComponents) {
            // Types already built as constructor dependencies of earlier ones are found by
            // getComponent and are not created again.
            getOrCreateInstance(beanType);
        }

        // resolve field inject
        BeanFieldHelper beanFieldHelper = new BeanFieldHelper(this);
        beanFieldHelper.wire(pendingFields, pendingDelayedFields);

        // call all void BeanMethod
        beanMethodHelper.runVoidBeanMethods();

        validateAndCleanUp();
    }

    /**
     * Get component instance of class or create new one if it required
     * @param type Bean type
     * @param <T> Bean type
     * @return bean instance
     */
    public <T> T getOrCreateInstance(Class<T> type) {
        T instance = getComponent(type);

        if (instance == null) {
            instance = createInstance(type);
        }

        return instance;
    }

    /**
     * Only called inside getOrCreateInstance method
     * @param type Bean type
     * @param <T> Bean type
     * @return bean instance
     */
    private <T> T createInstance(Class<T> type) {
        // An interface or abstract type resolves to its single scanned implementation, or to its
        // single preferred one.
        Class<?> typeToCreate = getImplementationType(type);

        // Returns null here and at a missing constructor; buildArguments turns that null into an
        // exception.
        if (!BeanUtils.isCanCreateInstance(typeToCreate)) return null;

        // check recursive loop
        if (!processingTypes.contains(typeToCreate)) {
            processingTypes.add(typeToCreate);
        } else {
            throw new BeanException(String.format("Create Instance recursive loop has occurred because of %s", typeToCreate));
        }

        try {
            // get annotated injected constructor
            Constructor constructor = BeanUtils.getConstructor(typeToCreate);
            if (constructor == null) return null;

            Object instance;
            if (constructor.getParameterCount() == 0) {
                instance = constructor.newInstance();
            } else {

                // recursive call getOrCreateInstance method
                Object[] paramInstances = buildArguments(constructor.getParameters());
                instance = constructor.newInstance(paramInstances);
            }

            // save BeanField, BeanDelayedField for resolving later
            List<Field> fields = BeanUtils.getAllFields(typeToCreate);
            for (Field field : fields) {
                if (BeanUtils.isBeanField(field)) {
                    pendingFields.add(new AbstractMap.SimpleEntry<>(field, instance));
                } else if (BeanUtils.isBeanDelayedField(field)) {
                    pendingDelayedFields.add(new AbstractMap.SimpleEntry<>(field, instance));
                }
            }

            // add instance to container
            addComponent(typeToCreate, instance);

            return (T) instance;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new BeanException(String.format("Couldn't create Instance of class %s", typeToCreate.getName()), e);
        } finally {
            // Runs even on failure, so processingTypes is always left without this type.
            processingTypes.remove(typeToCreate);
        }
    }

    /**
     * Build constructor and static method argument
     * @param parameters constructor parameters
     * @return Object list (instance) of method argument
     */
    public Object[] buildArguments(Parameter[] parameters) {
        // Arguments resolve left to right, and each one may create its own dependencies first. The
        // index in the message is zero-based.
        int length = parameters.length;
        Object[] arguments = new Object[length];
        for (int i = 0; i < length; i++) {
            // recursive call getOrCreateInstance method
            Object instance = getOrCreateInstance(parameters[i].getType());
            if (instance == null) {
                throw new BeanException(String.format("Parameter %s of %s required a bean of type '%s' that could not be found.",
                        i,
                        parameters[i].getDeclaringExecutable().getName(),
                        parameters[i].getType().getName()));
            }

            arguments[i] = instance;
        }

        return arguments;
    }

    /**
     * get the implementation class we need to create bean
     * @param type Class of bean
     * @param <T> Bean type
     * @return implementation class
     */
    private <T> Class<T> getImplementationType(Class<T> type) {
        // if type can be instantiated, return it
        if (BeanUtils.isCanCreateInstance(type)) {
            return type;
        }

        List<Class> implementations = new ArrayList<>();
        for (Class component : pendingComponents) {
            boolean isSubClass = type.isAssignableFrom(component);
            if (isSubClass && component != type) {
                implementations.add(component);
            }
        }

        // single implementation
        if (implementations.size() == 1) {
            return implementations.get(0);
        }

        // check preferred
        List<Class> preferredImplementations = new ArrayList<>();
        for (Class preferred : implementations) {
            Annotation annotation = preferred.getAnnotation(BeanPreferred.class);
            if (annotation != null) {
                preferredImplementations.add(preferred);
            }
        }

        // single preferred implementation
        if (preferredImplementations.size() == 1) {
            return preferredImplementations.get(0);
        }

        // return requested type
        return type;
    }

    /**
     * Only pendingComponents is cleared; the other lists must already be empty. After this,
     * getImplementationType finds no implementations, so interfaces resolve only through already
     * registered instances.
     */
    private void validateAndCleanUp() {
        if (!this.processingTypes.isEmpty()) {
            throw new BeanException("processingTypes is not empty");
        }

        if (!this.pendingFields.isEmpty()) {
            throw new BeanException("pending BeanField list is not empty");
        }

        if (!this.pendingDelayedFields.isEmpty()) {
            throw new BeanException("pending BeanDelayedField list is not empty");
        }

        pendingComponents.clear();
    }
}
