/*
 * Unchecked error for missing help text; the String constructor names the command, e.g. "install"
 * gives "Help file cannot be found for 'install'".
 */
package com.liferay.patching.tool.error;

@SuppressWarnings("serial")
public class HelpOutputNotFound extends RuntimeException {

	public HelpOutputNotFound() {
		super("Help file cannot be found!");
	}

	public HelpOutputNotFound(String commandName) {
		super("Help file cannot be found for '" + commandName + "'");
	}

}
