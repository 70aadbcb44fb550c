/*
 * Stand-in for the outside library org.gardavan.lang, which is not available here.
 */
package org.gardavan.lang.util;

/**
 * Exception helpers, handing on to commons-lang3.
 */
public abstract class ExceptionUtils {
    public static String stackTrace2String(Throwable t) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(t);
    }
}
