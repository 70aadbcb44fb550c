/*
 * Stand-in for the outside library org.gardavan.base, which is not available here.
 */
package org.gardavan.base.exceptions;

/**
 * Checked base exception; the code-and-params forms keep both and use the code as the message.
 */
public class DydkException extends Exception {
    protected String exceptionCode;

    protected String[] exceptionParams;

    public DydkException(String message, Throwable cause) {
        super(message, cause);
    }

    public DydkException(String message) {
        super(message);
    }

    public DydkException(Throwable cause) {
        super(cause);
    }

    public DydkException(String exceptionCode, String[] exceptionParams) {
        this(exceptionCode, exceptionParams, null);
    }

    public DydkException(String exceptionCode, String[] exceptionParams, Throwable cause) {
        super(exceptionCode, cause);
        this.exceptionCode = exceptionCode;
        this.exceptionParams = exceptionParams;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public String[] getExceptionParams() {
        return exceptionParams;
    }
}
