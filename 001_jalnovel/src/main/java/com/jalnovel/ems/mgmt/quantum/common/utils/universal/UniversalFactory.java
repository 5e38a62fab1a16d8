package com.jalnovel.ems.mgmt.quantum.common.utils.universal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be filled with the provider implementation named for the
 * field's type in a provider factory configuration file.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UniversalFactory {

    /**
     * @return the provider configuration resource; empty for the one of the
     *         injecting {@link com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor.InterceptorSupport}
     */
    String configFile() default "";
}
