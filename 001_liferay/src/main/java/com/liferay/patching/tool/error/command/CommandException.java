/*
 * Unchecked command failure. The String constructor appends " has failed", so "install" becomes
 * "install has failed".
 */
package com.liferay.patching.tool.error.command;

@SuppressWarnings("serial")
public class CommandException extends RuntimeException {

	public CommandException(String command) {
		super(command + " has failed");
	}

	public CommandException(Throwable cause) {
		super(cause);
	}

}
