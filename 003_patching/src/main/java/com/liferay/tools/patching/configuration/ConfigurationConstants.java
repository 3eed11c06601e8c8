package com.liferay.tools.patching.configuration;

public class ConfigurationConstants {

	public static final String DEFAULT_AUTO_DESCOVERY_PATH = "../";

	public static final String DEFAULT_ENCODING = "UTF-8";

	public static final String DEFAULT_JDK_VERSION = "jdk6";

	/**
	 * Used with "/" appended as the default patches.folder, relative to the working directory.
	 */
	public static final String DEFAULT_PATCHES_FOLDER = "patches";

	/**
	 * Constant defining the type of patching mode that should be used
	 * (In this mode only binary files are modified in target location)
	 */
	public static final String PATCHING_MODE_BINARY = "binary";

	/**
	 * Constant defining the type of patching mode that should be used 
	 * (In this mode a source files are modified in  specified source location)
	 */
	public static final String PATCHING_MODE_SOURCE = "source";

}
