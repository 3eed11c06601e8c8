package com.liferay.tools.patching.command;

/**
 * Enum for various options listed for the store command. 
 *
 */
public enum StoreOption {
	/**
	 * Names are matched against the first store argument.
	 */
	ADD,
	INFO,
	RM,
	UPDATE
}
