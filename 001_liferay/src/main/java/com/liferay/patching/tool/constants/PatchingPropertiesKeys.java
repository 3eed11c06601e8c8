/*
 * Names a patcher properties file and a key for the minimum patching tool version.
 */
package com.liferay.patching.tool.constants;

public class PatchingPropertiesKeys {

	public static final String PATCHING_INFO_FILE = "patcher.properties";

	public static final String PATCHING_TOOL_MIN_VERSION = "patching.tool.min.version";
}
