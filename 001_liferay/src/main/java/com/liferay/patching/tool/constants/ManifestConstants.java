package com.liferay.patching.tool.constants;

/**
 * Manifest file and its properties constants.
 */
public class ManifestConstants {

    /**
     * Checksum key in manifest file
     */
    public static final String CHECKSUM = "Checksum";

    /**
     * Liferay build number key in manifest file
     */
    public static final String LIFERAY_BUILD_NUMBER_KEY = "Liferay-Portal-Build-Number";

    /**
     * Liferay fixed issues key in manifest file
     */
    public static final String LIFERAY_FIXED_ISSUES_KEY = "Liferay-Portal-Fixed-Issues";

    /**
     * Liferay installed patches key in manifest file
     */
    public static final String LIFERAY_INSTALLED_PATCHES_KEY = "Liferay-Portal-Installed-Patches";

    /**
     * Liferay parent build number in manifest file
     */
    public static final String LIFERAY_PARENT_BUILD_NUMBER_KEY =
        "Liferay-Portal-Parent-Build-Number";

    /**
     * Liferay release info key in manifest file
     */
    public static final String LIFERAY_PORTAL_RELEASE_INFO =
        "Liferay-Portal-Release-Info";

    /**
     * Liferay version display name key in manifest file
     */
    public static final String LIFERAY_VERSION_DISPLAY_NAME_KEY =
        "Liferay-Portal-Version-Display-Name";

    /**
     * Liferay version key in manifest file
     */
    public static final String LIFERAY_VERSION_KEY = "Liferay-Portal-Version";

    /**
     * Manifest version in manifest file
     */
    public static final String MANIFEST_VERSION = "Manifest-Version";

    /**
     * Patching tool version key in manifest file
     */
    public static final String PATCHING_TOOL_VERSION_KEY =
        "Patching-Tool-Version";

    /**
     * Patching tool display name version key in manifest file
     */
    public static final String PATCHING_TOOL_VERSION_KEY_DISPLAY_NAME =
        "Patching-Tool-Version-Display-Name";

}
