/*
 * Checked exception whose constructors each forward their message and cause to Exception, so
 * callers must declare or catch it.
 */
package com.liferay.tools.patching.exceptions;

/** 
 * Store option does not conform with available options 
 */
@SuppressWarnings("serial")
public class InvalidStoreOptionException extends Exception {

	public InvalidStoreOptionException() {
		super();
	}

	public InvalidStoreOptionException(String message) {
		super(message);
	}

	public InvalidStoreOptionException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidStoreOptionException(Throwable cause) {
		super(cause);
	}

}
