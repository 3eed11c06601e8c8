package com.liferay.tools.patching;

/**
 * Simple exception class to represent an exception raised while trying to load
 * a fix pack descriptor.
 */
public class DescriptorException extends Exception {

	public DescriptorException() {
		super();
	}

	public DescriptorException(String message) {
		super(message);
	}

	public DescriptorException(String message, Throwable cause) {
		super(message, cause);
	}

	public DescriptorException(Throwable cause) {
		super(cause);
	}

}
