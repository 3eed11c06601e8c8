package com.liferay.tools.patching.constants;

import com.liferay.tools.patching.configuration.Configuration;

public class PatcherConstants {

	/**
	 * Content displayed as identifier in conf files to indicate appended
	 * changes (<code>portal-ext.properties</code>,<code>...</code>). It should
	 * be prefixed by comment identifier.
	 */
	public static final String APPEND_DELIMITER =
		"## Changes appended by patching tool";

	/**
	 * Prefix in a file path (part of patch properties file) pointing to the
	 * location of file containing appended changes to existing
	 * <code>*.properties</code> file.
	 */
	public static final String APPEND_PREFIX = "~append#";

	/**
	 * Name of folder containing binaries/libraries that are needed to be
	 * installed with a patch.
	 */
	public static final String BINARIES_PATH = "binaries";

	/**
	 * XML Element identifier for index checksum.
	 */
	public static final String CHECKSUM = "Checksum";

	public static final String CONTENT_FOLDER = "content";

	/**
	 * The name of folder pointing to currently installed package of the set of
	 * files.
	 */
	public static final String CURRENT_STORE_FOLDER = "_current";

	/**
	 * Name of folder that contains default content of the set of files.
	 */
	public static final String DEFAULT_STORE_FOLDER = "default";

	/**
	 * Delimiter for a path of element in XML.
	 */
	public static final String DESCRIPTOR_ELEMENT_DELIMITER = " > ";

	/**
	 * Name of the XML descriptor file containing information about a patch.
	 */
	public static final String DESCRIPTOR_FILE_NAME =
		"fixpack_documentation.xml";

	/**
	 * Name of the root element in the <code>DESCRIPTOR_FILE_NAME</code> that
	 * contains all relevant information.
	 */
	public static final String DESCRIPTOR_ROOT_ELEMENT_NAME = "patch";

	/**
	 * File extension of diff files.
	 */
	public static final String DIFF_FILE_EXTENSION = ".diff";

	/**
	 * Name of directory where will be stored diff files from the fix pack.
	 */
	public static final String DIFF_FILES_FOLDER = "diff";

	/**
	 * List of all fix pack 2.0 version numbers.
	 */
	public static final String[] FIX_PACK_2_0_VERSIONS = {
		"6.1.30", "6.2.10"
	};

	/**
	 * Name of folder that will receive content of
	 * <code>ConfigurationKeys.GLOBAL_LIB_PATH</code> location.
	 */
	public static final String GLOBAL_LIB_FOLDER = "GLOBAL_LIB_PATH";

	/**
	 * Name of directory where will be stored index files from the fix pack.
	 */
	public static final String INDEXES_FILES_FOLDER = "indexes";

	/**
	 * Name of the file with information about last downloaded patch. Stored in
	 * cache directory.
	 */
	public static final String LATEST_FILE = "LATEST.txt";

	public static final String MANIFEST_FILE_PATH = "/META-INF/MANIFEST.MF";

	public static final String MD5 = "MD5";

	public static final String MODULES_BASE_PATH = "MODULES_BASE_PATH";

	public static final String NA = "Not available";

	/**
	 * File extension of patch files.
	 */
	public static final String PATCH_FILE_EXTENSION = ".zip";

	/**
	 * Name of the patching history file
	 */
	public static final String PATCHING_HISTORY_FILE = "patching-history.txt";

	/**
	 * Name of patching version tool manifest header.
	 */
	public static final String PATCHING_TOOL_VERSION_KEY =
		"Patching-Tool-Version";

	public static final String PATCHING_TOOL_VERSION_KEY_DISPLAY_NAME =
		"Patching-Tool-Version-Display-Name";

	public static final String PORTAL_LIB_NAME = "portal-impl";

	/**
	 * Relative, with no leading slash: "WEB-INF/lib/portal-impl.jar".
	 */
	public static final String PORTAL_LIB_PATH = "WEB-INF/lib/" +
		PORTAL_LIB_NAME + ".jar";

	/**
	 * Points inside the jar as if it were a folder:
	 * "WEB-INF/lib/portal-impl.jar/com/liferay/portal/tools/sql/dependencies".
	 */
	public static final String PORTAL_SQL_FOLDER = PORTAL_LIB_PATH +
		"/com/liferay/portal/tools/sql/dependencies";

	public static final String PORTAL_WEB_DOCROOT = "portal-web/docroot/";

	/**
	 * Built once, when this class initializes, from Configuration.getWarPath(). If this class
	 * loads before Configuration.load() has set war.path, the value starts with "null" and never
	 * changes.
	 */
	public static final String PORTALIMPL_MANIFEST_FILE_NAME =
		Configuration.getWarPath() + "/" + PORTAL_LIB_PATH +
			MANIFEST_FILE_PATH;

	public static final String PROPERTIES_FILES_FOLDER = "properties";

	public static final String PROPERTY_FILE_EXTENSION = ".properties";

	public static final String PUBLIC_XML = "patching-tool-info.xml";

	/**
	 * Prefix in a file path (part of patch properties file) indicating to
	 * remove file.
	 */
	public static final String REMOVE_PREFIX = "~remove#";

	/**
	 * List of folder names that are restricted in a set of files (indexes
	 * source set).
	 */
	public static final String[] RESTRICTED_STORE_FOLDER_NAMES = {
		CURRENT_STORE_FOLDER, DEFAULT_STORE_FOLDER, CURRENT_STORE_FOLDER,
		"info", "add", "update", "rm", "-v", "full", "collisions", "files",
		"fixed-issues", "source"
	};

	/**
	 * Installable state, patch ready to be installed.
	 */
	public static final int STATE_INSTALLABLE = 0;

	/**
	 * Wrong Portal version.
	 */
	public static final int STATE_WRONG_VERSION = 1;

	/**
	 * Discarded, already installed or not escalated fix pack.
	 */
	public static final int STATE_DISCARDED = 2;

	/**
	 * Missing patches on which this patch depends.
	 */
	public static final int STATE_MISSING_REQUIREMENTS = 3;

	/**
	 * Missing plugin, which need to be installed before this patch.
	 */
	public static final int STATE_MISSING_PLUGIN = 4;

	/**
	 * Filtered, there is a filter and this patch does not match the filters.
	 */
	public static final int STATE_FILTERED = 5;

	/**
	 * Missing obsolete patches. It's obsolete (already an older patch installed
	 * on top of it)
	 */
	public static final int STATE_OUTDATED = 6;

	/**
	 * Missing Tunnel Web sources for fetching <code>ServiceBuilder.jars</code>.
	 */
	public static final int STATE_MISSING_TUNNEL_WEB = 7;

	/**
	 * Out of sequence: 10 comes before 9, and 8 is not assigned. New states must not reuse an
	 * existing number.
	 */
	public static final int STATE_NO_SRC = 10;

	/**
	 * Overridden by a patch that has higher version.
	 */
	public static final int STATE_OVERRIDDEN = 9;

	public static final String STORE_FIXED_ISSUES_FILE = "fixed-issues.txt";

	/**
	 * Name of file containing list of installed patches for set of files.
	 */
	public static final String STORE_PATCH_NAMES_FILE = "patch-names.txt";

	/**
	 * Read once at class initialization, so later changes to java.io.tmpdir are not seen.
	 */
	public static final String SYSTEM_TMP_DIR = System.getProperty(
		"java.io.tmpdir");

	/**
	 * Name of folder that will receive content of
	 * <code>ConfigurationKeys.TUNNEL_WEB_PATH</code> location.
	 */
	public static final String TUNNEL_WEB_FOLDER = "TUNNEL_WEB_PATH";

	/**
	 * Name of folder that will receive content of
	 * <code>ConfigurationKeys.WAR_PATH</code> location.
	 */
	public static final String WAR_PATH_FOLDER = "WAR_PATH";

	/**
	 * Two characters: "Z" followed by a space.
	 */
	public static final String ZULU_ABBREV_DELIMITER =
		"Z" + " ";

	/**
	 * Short names are not unique, since missing requirements and filtered both show "x". Any
	 * unassigned code, including 8, shows "?".
	 */
	public static String getStateShortName(int state) {
		switch (state) {
			case PatcherConstants.STATE_INSTALLABLE:
				return "I";

			case PatcherConstants.STATE_WRONG_VERSION:
				return "!";

			case PatcherConstants.STATE_DISCARDED:
				return "D";

			case PatcherConstants.STATE_MISSING_REQUIREMENTS:
				return "x";

			case PatcherConstants.STATE_MISSING_PLUGIN:
				return "p";

			case PatcherConstants.STATE_FILTERED:
				return "x";

			case PatcherConstants.STATE_OUTDATED:
				return "-";

			case PatcherConstants.STATE_MISSING_TUNNEL_WEB:
				return "t";

			case PatcherConstants.STATE_OVERRIDDEN:
				return "o";

			case PatcherConstants.STATE_NO_SRC:
				return "s";

			default:
				return "?";
		}
	}

}
