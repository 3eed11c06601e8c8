package com.liferay.tools.patching.configuration;

/**
 * Thrown when no configuration has been loaded yet.
 */
public class NotConfiguredException extends ConfigurationException {

	public NotConfiguredException() {
	}

}
