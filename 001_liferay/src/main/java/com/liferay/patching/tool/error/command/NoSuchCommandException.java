/*
 * Unchecked; the message prefixes the given word, e.g. "Invalid command: foo".
 */
package com.liferay.patching.tool.error.command;

@SuppressWarnings("serial")
public class NoSuchCommandException extends RuntimeException {

	public NoSuchCommandException(String command) {
		super("Invalid command: " + command);
	}

}
