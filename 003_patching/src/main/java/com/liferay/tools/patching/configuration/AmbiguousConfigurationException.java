package com.liferay.tools.patching.configuration;

/**
 * Exception that describes an ambiguous state of the Patching Tool
 * configuration.
 */
public class AmbiguousConfigurationException extends ConfigurationException {

	/**
	 * Creates the exception with no message and no cause.
	 */
	public AmbiguousConfigurationException() {
	}

	/**
	 * Creates a new exception to describe an ambiguous state of configuration.
	 * 
	 * @param message
	 *            message for the exception
	 */
	public AmbiguousConfigurationException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause along with the message.
	 */
	public AmbiguousConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AmbiguousConfigurationException(Throwable cause) {
		super(cause);
	}

}
