/*
 * Checked exception whose constructors pass their arguments unchanged to DydkException: a message
 * with an optional cause, a bare cause, or an exception code with its parameters and an optional
 * cause.
 */
package org.gardavan.wangee.exception;

import org.gardavan.base.exceptions.DydkException;

/**
 * Wangee异常，说明：
 * 
 * 
 */
public class WangeeException extends DydkException {

	public WangeeException(String message, Throwable cause) {
		super(message, cause);
	}

	public WangeeException(String message) {
		super(message);
	}

	public WangeeException(Throwable cause) {
		super(cause);
	}

	public WangeeException(String exceptionCode, String[] exceptionParams) {
		super(exceptionCode, exceptionParams);
	}

	public WangeeException(String exceptionCode, String[] exceptionParams,
			Throwable cause) {
		super(exceptionCode, exceptionParams, cause);
	}
}
