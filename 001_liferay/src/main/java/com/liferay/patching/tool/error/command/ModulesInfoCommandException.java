/*
 * Checked exception, not a CommandException, so callers must catch or declare it.
 */
package com.liferay.patching.tool.error.command;

@SuppressWarnings("serial")
public class ModulesInfoCommandException extends Exception {

	public ModulesInfoCommandException(String msg) {
		super(msg);
	}

}
