package com.liferay.tools.patching;

/**
 * Simple exception class to represent the cases when the fix pack's descriptor
 * is invalid.
 */
public final class InvalidDescriptorException
	extends DescriptorException {

	public InvalidDescriptorException() {
		super();
	}

	public InvalidDescriptorException(String message) {
		super(message);
	}

	public InvalidDescriptorException(Throwable cause) {
		super(cause);
	}

}
