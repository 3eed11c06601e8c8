/*
 * Unchecked configuration error that is also caught by any handler for ConfigurationException.
 */
package com.liferay.patching.tool.error;

public class AmbiguousConfigurationException extends ConfigurationException {

	public AmbiguousConfigurationException() {
		super();
	}

	public AmbiguousConfigurationException(String message) {
		super(message);
	}

}
