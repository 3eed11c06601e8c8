/*
 * Unchecked base for configuration errors, so callers need not declare it; the message is
 * optional.
 */
package com.liferay.patching.tool.error;

@SuppressWarnings("serial")
public class ConfigurationException extends RuntimeException {

	public ConfigurationException() {
		super();
	}

	public ConfigurationException(String message) {
		super(message);
	}

}
