/*
 * Stand-in for the outside library org.gardavan.base, which is not available here.
 */
package org.gardavan.base.io;

/**
 * Finds a resource by its location.
 */
public interface ResourceLoader {
    Resource getResource(String location);
}
