/*
 * A patching exception for configuration problems, with or without a message.
 */
package com.liferay.tools.patching.config;

public final class ConfigurationException extends PatchingException
{
	public ConfigurationException() {}
	
	public ConfigurationException(String message)
	{
		super(message);
	}
}
