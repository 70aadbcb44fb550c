/*
 * Stand-in for the outside library org.gardavan.util, which is not available here.
 */
package org.gardavan.util.bizo;

import java.util.UUID;

/**
 * UUID helpers.
 */
public abstract class UUIDUtils {
    /**
     * A random UUID as 32 hex characters without dashes.
     */
    public static String compressedUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
