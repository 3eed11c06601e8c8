/*
 * The message goes through CommandException, so " has failed" is appended to it.
 */
package com.liferay.patching.tool.error.command;

@SuppressWarnings("serial")
public class InstallCommandException extends CommandException {

	public InstallCommandException(String message) {
		super(message);
	}

}
