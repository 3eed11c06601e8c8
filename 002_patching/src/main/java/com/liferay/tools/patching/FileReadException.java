package com.liferay.tools.patching;

/**
 * Simple exception class to represent an exception raised while trying to read a
 * file.
 */
public final class FileReadException extends Exception {

	public FileReadException() {
		super();
	}

	public FileReadException(String message, Throwable cause) {
		super(message, cause);
	}

}
