/*
 * Exception for LPKG modification failures, built from either a message or a wrapped cause.
 */
package com.liferay.patching.tool.lpkgpatcher;

import com.liferay.patching.tool.error.command.CommandException;

public class LpkgModifierException extends CommandException {

	public LpkgModifierException(String message) {
		super(message);
	}

	public LpkgModifierException(Throwable cause) {
		super(cause);
	}
}
