package com.jalnovel.ems.mgmt.quantum.common.utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Keeps one instance per class, made through the class's no-argument
 * constructor, even when that constructor is private.
 */
public final class SingletonFactory {

    /**
     * The map is keyed by class. It is only touched inside the synchronized getInstance, because
     * HashMap is not thread safe.
     */
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<Class<?>, Object>();

    private SingletonFactory() {
        // Prevent instantiation
    }

    /**
     * Return the single instance of the class, creating it on first use.
     * 
     * @param clazz the class of the instance
     * @return the instance
     */
    public static synchronized <T> T getInstance(final Class<T> clazz) {
        Validate.notNull(clazz);
        Object instance = INSTANCES.get(clazz);
        if (null == instance) {
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor();
                // This lets classes keep their constructor private and still be created here.
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            } catch (Exception e) {
                // A failed creation stores nothing, so the next call tries again.
                throw new IllegalStateException("Can not create the instance of " + clazz.getName(), e);
            }
            INSTANCES.put(clazz, instance);
        }
        return clazz.cast(instance);
    }
}
