package com.liferay.tools.patching.constants;

/**
 * Keys for stored patch state, separate from the profile configuration keys in ConfigurationKeys.
 */
public class PatcherPropertiesKeys {

	/**
	 * Key for the property that stores fixed issues for the current set of
	 * files.
	 */
	public static final String FIXED_ISSUES = "fixed.issues";

	/**
	 * Key for the stored value of installedPatches list.
	 */
	public static final String INSTALLED_PATCHES = "installed.patches";

	public static final String PATCH_DIRECTORY = "patch.directory";

	/**
	 * Key for the property that stores version number of used patching tool.
	 */
	public static final String PATCHING_TOOL_VERSION = "patching.tool.version";

	public static final String PATCHING_TOOL_VERSION_DISPLAY_NAME =
		"patching.tool.version.display.name";

}
