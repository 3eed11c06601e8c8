/*
 * Subtype of PatchFormatException, so handlers written for PatchFormatException also catch it; its
 * constructors only delegate to the parent.
 */
package com.liferay.tools.patching.exceptions;

@SuppressWarnings("serial")
public class PluginFormatException extends PatchFormatException {

	public PluginFormatException() {
		super();
	}

	public PluginFormatException(String message) {
		super(message);
	}

	public PluginFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public PluginFormatException(Throwable cause) {
		super(cause);
	}

}
