/*
 * Gives default configuration values: an auto-discovery path one directory up, UTF-8 encoding,
 * jdk8, the patches folder name and a Liferay home marker file name.
 */
package com.liferay.patching.tool.constants.configuration;

public class ConfigurationConstants {

	public static final String DEFAULT_AUTO_DESCOVERY_PATH = "../";

	public static final String DEFAULT_ENCODING = "UTF-8";

	public static final String DEFAULT_JDK_VERSION = "jdk8";

	public static final String DEFAULT_PATCHES_FOLDER = "patches";

	public static final String LIFERAY_HOME_MARKER_FILE = ".liferay-home";

}
