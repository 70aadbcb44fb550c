/*
 * Stand-in for the outside library org.gardavan.moql, which is not available here.
 */
package org.gardavan.moql;

/**
 * A condition over an entity map.
 */
public interface Filter {
    boolean isMatch(EntityMap entityMap);
}
