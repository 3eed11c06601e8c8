/*
 * Holds one message label naming the patching tool version.
 */
package com.liferay.patching.tool.constants;

public class MessagesConstants {

	public static final String PATCHING_TOOL_VERSION = "Patching-tool version";

}
