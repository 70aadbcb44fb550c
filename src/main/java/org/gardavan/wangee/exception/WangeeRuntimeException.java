/*
 * Unchecked counterpart of WangeeException. Every constructor hands its arguments straight to
 * DydkRuntimeException, whether a message, a cause, or an exception code with parameters, so
 * callers need not declare it.
 */
package org.gardavan.wangee.exception;

import org.gardavan.base.exceptions.DydkRuntimeException;

/**
 * Wangee运行异常，说明：
 * 
 * 
 */
public class WangeeRuntimeException extends DydkRuntimeException {

	public WangeeRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public WangeeRuntimeException(String message) {
		super(message);
	}

	public WangeeRuntimeException(Throwable cause) {
		super(cause);
	}

	public WangeeRuntimeException(String exceptionCode, String[] exceptionParams) {
		super(exceptionCode, exceptionParams);
	}

	public WangeeRuntimeException(String exceptionCode,
			String[] exceptionParams, Throwable cause) {
		super(exceptionCode, exceptionParams, cause);
	}
}
