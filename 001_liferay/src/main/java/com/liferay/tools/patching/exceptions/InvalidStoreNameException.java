package com.liferay.tools.patching.exceptions;

/** Thrown when the configured store name is not valid. */
@SuppressWarnings("serial")
public class InvalidStoreNameException extends Exception {

	/**
	 * The no-argument form leaves getMessage() null, so handlers that print it must cope with
	 * null.
	 */
	public InvalidStoreNameException() {
		super();
	}

	public InvalidStoreNameException(String message) {
		super(message);
	}

	public InvalidStoreNameException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidStoreNameException(Throwable cause) {
		super(cause);
	}

}
