/*
 * Checked exception with no state or behavior of its own. Each constructor passes its arguments
 * straight to the matching Exception constructor, so callers must declare it or catch it.
 */
package com.liferay.tools.patching;

public class DeploymentValidationException extends Exception {

	public DeploymentValidationException() {
		super();
	}

	public DeploymentValidationException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public DeploymentValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public DeploymentValidationException(String message) {
		super(message);
	}

	public DeploymentValidationException(Throwable cause) {
		super(cause);
	}
}
