/*
 * Stand-in for the outside library org.gardavan.lang, which is not available here.
 */
package org.gardavan.lang.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds doubles to a number of decimal places.
 */
public abstract class DoubleFormater {
    /**
     * Rounds half up to the given scale, e.g. 0.125 to 2 places gives 0.13.
     */
    public static double format(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
