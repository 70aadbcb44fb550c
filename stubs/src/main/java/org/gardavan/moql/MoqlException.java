/*
 * Stand-in for the outside library org.gardavan.moql, which is not available here.
 */
package org.gardavan.moql;

/**
 * Thrown where a filter's text doesn't parse.
 */
public class MoqlException extends Exception {
    public MoqlException(String message, Throwable cause) {
        super(message, cause);
    }
}
