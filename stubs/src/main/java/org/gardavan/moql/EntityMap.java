/*
 * Stand-in for the outside library org.gardavan.moql, which is not available here.
 */
package org.gardavan.moql;

/**
 * Named values that a filter is matched against.
 */
public interface EntityMap {
    /**
     * The value under the name, or null where there is none.
     */
    Object getValue(String name);
}
