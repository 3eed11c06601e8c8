package com.liferay.tools.patching;

/**
 * Thrown for an unknown action or wrong parameters; doPatch reports it and returns 1.
 */
public class ParameterException extends Exception {

	public ParameterException() {
	}

}
