/*
 * Shared constants for the patching tool: file and folder names, the markers placed on install
 * file names, and integer patch states with a lookup that turns a state into a one-character
 * label.
 */
package com.liferay.tools.patching.constants;

import com.liferay.tools.patching.configuration.Configuration;

public class PatcherConstants {

	public static final String APPEND_DELIMITER =
		"## Changes appended by patching tool";

	/**
	 * InstallFileComparator orders names with this prefix after those with REMOVE_PREFIX.
	 */
	public static final String APPEND_PREFIX = "~append#";

	public static final String CHECKSUM = "Checksum";

	public static final String CONTENT_FOLDER = "content";

	public static final String CURRENT_STORE_FOLDER = "_current";

	public static final String DEFAULT_STORE_FOLDER = "default";

	public static final String DESCRIPTOR_ELEMENT_DELIMITER = " > ";

	public static final String DESCRIPTOR_FILE_NAME =
		"fixpack_documentation.xml";

	public static final String DESCRIPTOR_ROOT_ELEMENT_NAME = "patch";

	public static final String DIFF_FILE_EXTENSION = ".diff";

	public static final String DIFF_FILES_FOLDER = "diff";

	public static final String[] FIX_PACK_2_0_VERSIONS = {"6.1.30", "6.2.10"};

	public static final String GLOBAL_LIB_FOLDER = "GLOBAL_LIB_PATH";

	public static final String INDEXES_FILES_FOLDER = "indexes";

	public static final String LATEST_FILE = "LATEST.txt";

	public static final String MANIFEST_FILE_PATH = "/META-INF/MANIFEST.MF";

	public static final String MD5 = "MD5";

	public static final String NA = "Not available";

	public static final String PATCH_FILE_EXTENSION = ".zip";

	public static final String PATCHING_HISTORY_FILE = "patching-history.txt";

	public static final String PATCHING_TOOL_VERSION_KEY =
		"Patching-Tool-Version";

	public static final String PATCHING_TOOL_VERSION_KEY_DISPLAY_NAME =
		"Patching-Tool-Version-Display-Name";

	public static final String PORTAL_LIB_NAME = "portal-impl";

	public static final String PORTAL_LIB_PATH = "WEB-INF/lib/portal-impl.jar";

	/**
	 * Points inside the portal-impl jar, so the value is
	 * 'WEB-INF/lib/portal-impl.jar/com/liferay/portal/tools/sql/dependencies'.
	 */
	public static final String PORTAL_SQL_FOLDER =
		PORTAL_LIB_PATH +
			"/com/liferay/portal/tools/sql/dependencies";

	public static final String PORTAL_WEB_DOCROOT = "portal-web/docroot/";

	/**
	 * Computed once, when this class initializes, from whatever Configuration.getWarPath returns
	 * at that moment. This class must therefore first initialize after Configuration.load;
	 * otherwise the value embeds null and getWarPath caches that null too. Reading the plain
	 * string constants here does not trigger that initialization, since the compiler inlines them,
	 * but touching this field or an array does.
	 */
	public static final String PORTALIMPL_MANIFEST_FILE_NAME =
		Configuration.getWarPath() + "/" + PORTAL_LIB_PATH +
			PatcherConstants.MANIFEST_FILE_PATH;

	public static final String PROPERTIES_FILES_FOLDER = "properties";

	public static final String PROPERTY_FILE_EXTENSION = ".properties";

	public static final String PUBLIC_XML = "patching-tool-info.xml";

	/**
	 * Names with this prefix sort first in InstallFileComparator.
	 */
	public static final String REMOVE_PREFIX = "~remove#";

	public static final String[] RESTRICTED_STORE_FOLDER_NAMES = new String[] {
		CURRENT_STORE_FOLDER, DEFAULT_STORE_FOLDER,
		PatcherConstants.CURRENT_STORE_FOLDER, "info", "add",
		"update", "rm", "-v", "full", "collisions", "files", "fixed-issues",
		"source"
	};

	/**
	 * State codes run from 0 to 10 with no gaps; getStateShortName turns each code into a
	 * one-character label.
	 */
	public static final int STATE_DISCARDED = 2;

	public static final int STATE_FILTERED = 5;
	public static final int STATE_INSTALLABLE = 0;
	public static final int STATE_MISSING_PLUGIN = 4;
	public static final int STATE_MISSING_REQUIREMENTS = 3;
	public static final int STATE_MISSING_TUNNEL_WEB = 7;
	public static final int STATE_NO_SRC = 10;
	public static final int STATE_OUTDATED = 6;
	public static final int STATE_OVERRIDDEN = 9;
	public static final int STATE_SERVICE_PACK = 8;
	public static final int STATE_WRONG_VERSION = 1;

	public static final String STORE_FIXED_ISSUES_FILE = "fixed-issues.txt";

	public static final String STORE_PATCH_NAMES_FILE = "patch-names.txt";

	/**
	 * Read once at class initialization, so later changes to java.io.tmpdir are not seen.
	 */
	public static final String SYSTEM_TMP_DIR =
			System.getProperty("java.io.tmpdir");

	public static final String TUNNEL_WEB_FOLDER = "TUNNEL_WEB_PATH";

	public static final String WAR_PATH_FOLDER = "WAR_PATH";

	/**
	 * Evaluates to 'Z' followed by one space.
	 */
	public static final String ZULU_ABBREV_DELIMITER = "Z".concat(" ");

	public static String getStateShortName(int state) {
		switch (state) {
			case STATE_INSTALLABLE:
				return "I";

			case STATE_WRONG_VERSION:
				return "!";

			case STATE_DISCARDED:
				return "D";

			case STATE_MISSING_PLUGIN:
				return "p";

			case STATE_MISSING_REQUIREMENTS:
				return "x";

			case STATE_MISSING_TUNNEL_WEB:
				return "t";

			case STATE_NO_SRC:
				return "s";

			case STATE_OUTDATED:
				return "-";

			case STATE_OVERRIDDEN:
				return "o";

			case STATE_FILTERED:
				// Shares 'x' with STATE_MISSING_REQUIREMENTS, so the short name alone cannot tell
				// these two states apart.
				return "x";

			// STATE_SERVICE_PACK has no case of its own, so it lands here with any unknown code
			// and gives '?'.
			default:
				return "?";
		}
	}

}
