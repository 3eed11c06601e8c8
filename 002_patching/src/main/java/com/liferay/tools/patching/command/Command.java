package com.liferay.tools.patching.command;


/**
 * Implementations here return 1 or 2 for different failures, so callers should only rely on zero
 * versus non-zero.
 */
public interface Command
{
	/**
	 * Runs the command with the given options.
	 * 
	 * Returns 0 on success and a non-zero code on failure.
	 **/
	public int execute(com.liferay.tools.patching.Command opts);
	
}
