/*
 * Stand-in for the outside library org.gardavan.base, which is not available here.
 */
package org.gardavan.base.exceptions;

/**
 * Unchecked base exception; the code-and-params forms keep both and use the code as the message.
 */
public class DydkRuntimeException extends RuntimeException {
    protected String exceptionCode;

    protected String[] exceptionParams;

    public DydkRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DydkRuntimeException(String message) {
        super(message);
    }

    public DydkRuntimeException(Throwable cause) {
        super(cause);
    }

    public DydkRuntimeException(String exceptionCode, String[] exceptionParams) {
        this(exceptionCode, exceptionParams, null);
    }

    public DydkRuntimeException(String exceptionCode, String[] exceptionParams, Throwable cause) {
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
