package com.liferay.tools.patching.exceptions;

/**
 * Thrown when a path does not exist in the node
 */
@SuppressWarnings("serial")
public class InvalidPathException extends Exception {

	/**
	 * The only constructor; the path becomes the message and no cause is kept.
	 */
	public InvalidPathException(String file) {
		super(file);
	}

}
