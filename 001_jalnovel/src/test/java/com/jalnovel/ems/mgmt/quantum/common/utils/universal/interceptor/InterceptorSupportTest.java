/*
 * Checks how InterceptorSupport fills @UniversalFactory fields with instances named in properties
 * files. A file named on the annotation wins over the one given to the constructor, which in turn
 * wins over the default file, and a type that no file maps stays null.
 */
package com.jalnovel.ems.mgmt.quantum.common.utils.universal.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import com.jalnovel.ems.mgmt.quantum.common.utils.universal.UniversalFactory;

/**
 * Provider resolution: annotation file, else constructor file, else the default file.
 */
public class InterceptorSupportTest {

    /**
     * The fields are typed by interface or abstract class, so the class of the injected object
     * shows which file supplied it.
     */
    static class Target {
        @UniversalFactory(configFile = "/annotationProviders.properties")
        List<?> fromAnnotationFile;

        @UniversalFactory
        List<?> fromGivenFile;

        @UniversalFactory
        AbstractList<?> unmapped;
    }

    @Test
    public void annotationFileOverConstructorFileOverDefault() {
        Target target = new Target();
        new InterceptorSupport("/givenProviders.properties").inject(target);
        assertEquals(LinkedList.class, target.fromAnnotationFile.getClass());
        assertEquals(ArrayList.class, target.fromGivenFile.getClass());
        assertNull(target.unmapped);

        Target byDefault = new Target();
        new InterceptorSupport().inject(byDefault);
        assertEquals(Vector.class, byDefault.fromGivenFile.getClass());
    }

    @Test
    public void oneInstancePerImplementation() {
        Target first = new Target();
        Target second = new Target();
        new InterceptorSupport("/givenProviders.properties").inject(first);
        new InterceptorSupport("/givenProviders.properties").inject(second);
        // Injectors built separately still hand out the same object for the same implementation,
        // so instances are shared across injections.
        assertSame(first.fromGivenFile, second.fromGivenFile);
        assertSame(first.fromAnnotationFile, second.fromAnnotationFile);
    }
}
