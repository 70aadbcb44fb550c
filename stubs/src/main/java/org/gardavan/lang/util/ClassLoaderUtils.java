/*
 * Stand-in for the outside library org.gardavan.lang, which is not available here.
 */
package org.gardavan.lang.util;

/**
 * Class loader helpers.
 */
public abstract class ClassLoaderUtils {
    /**
     * The current thread's context class loader, else the loader of this class.
     */
    public static ClassLoader getDefaultClassLoader() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = ClassLoaderUtils.class.getClassLoader();
        }
        return classLoader;
    }
}
