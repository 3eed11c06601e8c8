/*
 * Checked exception that a caller must declare or catch; each constructor hands its arguments
 * straight to the matching Exception constructor.
 */
package com.liferay.tools.patching.exceptions;

@SuppressWarnings("serial")
public class DeploymentValidationException extends Exception {

	public DeploymentValidationException() {
		super();
	}

	public DeploymentValidationException(String message) {
		super(message);
	}

	public DeploymentValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Lets the thrower turn off suppressed-exception recording and stack-trace filling, which
	 * makes the exception cheaper to create.
	 */
	public DeploymentValidationException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public DeploymentValidationException(Throwable cause) {
		super(cause);
	}

}
