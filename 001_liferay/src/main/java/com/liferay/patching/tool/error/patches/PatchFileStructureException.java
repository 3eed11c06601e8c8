/*
 * Checked exception with no-arg, message, message-and-cause and cause-only constructors; callers
 * must catch or declare it.
 */
package com.liferay.patching.tool.error.patches;

@SuppressWarnings("serial")
public class PatchFileStructureException extends Exception {

	public PatchFileStructureException() {
		super();
	}

	public PatchFileStructureException(String message) {
		super(message);
	}

	public PatchFileStructureException(String message, Throwable cause) {
		super(message, cause);
	}

	public PatchFileStructureException(Throwable cause) {
		super(cause);
	}

}
