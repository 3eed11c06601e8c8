/*
 * Checked exception that carries an optional message and cause through Exception's four standard
 * constructors.
 */
package com.liferay.tools.patching;

public class RestrictedKeywordException extends Exception {

	public RestrictedKeywordException() {
		super();
	}

	public RestrictedKeywordException(String message) {
		super(message);
	}

	public RestrictedKeywordException(String message, Throwable cause) {
		super(message, cause);
	}

	public RestrictedKeywordException(Throwable cause) {
		super(cause);
	}
}
