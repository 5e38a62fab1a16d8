/*
 * Fills the annotated fields of an object with provider objects named in properties resources.
 * inject walks the object's class and each superclass, reads the chosen resource for every
 * annotated field, and looks up the field's type name as the key. getProvider turns the class name
 * found there into an instance, making it once through its no-argument constructor and reusing it
 * afterwards, and setField stores it reflectively. A missing resource or entry only logs a warning
 * and leaves the field as it was.
 */
package com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor;

import com.jalnovel.ems.mgmt.quantum.common.utils.universal.UniversalFactory;
import com.jalnovel.ems.mgmt.quantum.webagent.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Fills the {@link UniversalFactory} fields of an object with the provider
 * implementations named in a provider configuration resource: each key is the
 * field's type name, each value the implementation class name. The resource is
 * the annotation's file, else the one given to the constructor, else
 * {@link Constants#PROVIDER_FACTORY_CONFIG}. One instance of each
 * implementation class is shared by all the fields it fills.
 */
public class InterceptorSupport {

    private static final Logger LOGGER = Logger.getLogger(InterceptorSupport.class);

    /**
     * Static, so providers are shared across all InterceptorSupport instances and configuration
     * files; reads and writes happen only inside the synchronized getProvider.
     */
    private static final Map<String, Object> PROVIDERS = new HashMap<String, Object>();

    private final String configFile;

    public InterceptorSupport() {
        this(Constants.PROVIDER_FACTORY_CONFIG);
    }

    public InterceptorSupport(final String configFile) {
        Validate.notEmpty(configFile);
        this.configFile = configFile;
    }

    /**
     * Fill each {@link UniversalFactory} field of the target, its superclasses included.
     * 
     * @param target the object to fill
     */
    public void inject(final Object target) {
        Validate.notNull(target);
        // Climbing to Object reaches fields declared in superclasses, private ones included, which
        // getDeclaredFields on the subclass alone would miss.
        for (Class<?> clazz = target.getClass(); null != clazz; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                UniversalFactory annotation = field.getAnnotation(UniversalFactory.class);
                if (null != annotation) {
                    // An empty annotation value means the file given to this instance; a non-empty
                    // one overrides it for that field only.
                    String file = StringUtils.isEmpty(annotation.configFile()) ? configFile : annotation.configFile();
                    // The resource is reloaded for each annotated field; a field declared as type
                    // java.util.List looks up the key "java.util.List".
                    String implementation = loadConfig(file).getProperty(field.getType().getName());
                    if (StringUtils.isBlank(implementation)) {
                        LOGGER.warn("No provider for " + field.getType().getName() + " in " + file);
                    } else {
                        setField(target, field, getProvider(implementation.trim()));
                    }
                }
            }
        }
    }

    private static void setField(final Object target, final Field field, final Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Can not set " + field, e);
        }
    }

    /**
     * Synchronized so concurrent injections create at most one instance per class name; a failed
     * creation stores nothing, so a later call tries again.
     */
    private static synchronized Object getProvider(final String className) {
        Object provider = PROVIDERS.get(className);
        if (null == provider) {
            try {
                Constructor<?> constructor = loadClass(className).getDeclaredConstructor();
                constructor.setAccessible(true);
                provider = constructor.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Can not create provider " + className, e);
            }
            PROVIDERS.put(className, provider);
        }
        return provider;
    }

    private static Class<?> loadClass(final String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            // Prefers the thread's context class loader and uses this class's loader when the
            // thread has none; the catch retries with the loader of this class.
            return Class.forName(className, true, null == loader ? InterceptorSupport.class.getClassLoader() : loader);
        } catch (ClassNotFoundException e) {
            return Class.forName(className);
        }
    }

    private static Properties loadConfig(final String file) {
        Properties properties = new Properties();
        // Class.getResourceAsStream resolves a name without a leading slash against this class's
        // package, while a ClassLoader expects names without one, hence the slash is stripped for
        // the second lookup.
        InputStream input = InterceptorSupport.class.getResourceAsStream(file);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (null == input && null != loader) {
            input = loader.getResourceAsStream(file.startsWith("/") ? file.substring(1) : file);
        }
        if (null == input) {
            LOGGER.warn("Provider configuration not found: " + file);
        } else {
            try {
                properties.load(input);
                input.close();
            } catch (IOException e) {
                LOGGER.error("Can not read provider configuration " + file, e);
            }
        }
        return properties;
    }
}
