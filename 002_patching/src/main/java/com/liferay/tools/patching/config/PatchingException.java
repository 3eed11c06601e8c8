package com.liferay.tools.patching.config;

/**
 * This exception is the base of the Patching Tool specific exceptions.
 */
public class PatchingException extends Exception
{
	/**
	 * Subclasses mark specific failures; callers may catch this type for all of them.
	 */
	public PatchingException() {}
	
	public PatchingException(String message)
	{
		super(message);
	}
	
	public PatchingException(Throwable cause)
	{
		super(cause);
	}
}
