package com.liferay.tools.patching.configuration;

/**
 * Exception that describes a missing or wrong Patching Tool configuration.
 */
public class ConfigurationException extends Exception {

	public ConfigurationException() {
	}

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

}
