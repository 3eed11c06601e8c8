/*
 * Holds shared command-line constants and maps patch state codes to one-character symbols.
 */
package com.liferay.tools.patching.constants;

import com.liferay.tools.patching.config.PatchingConfig;

public final class CliConstants
{
	/**
	 * This is computed once, when the class is initialized, from PatchingConfig.getWarPath(),
	 * which caches its value. The profile must therefore be loaded before this class is first
	 * used.
	 */
	public static final String portalManifestPath = PatchingConfig.getWarPath() + "/" + "WEB-INF/lib/portal-impl.jar" + "/" + "META-INF/MANIFEST.MF";
	/**
	 * These names can't be used as store folder names.
	 */
	public static final String[] RESTRICTED_STORE_FOLDER_NAMES = { "_current", "default", "_current", "info", "add", "update", "rm", "-v", "full", "collisions", "files", "fixed-issues", "source" };
	
	static
	{
		System.getProperty("java.io.tmpdir");
	}
	
	public static final String ZULU_ABBREV_DELIMITER = "Z".concat(" ");
	
	/**
	 * Maps a state to a one-character status symbol. Codes 3 and 5 share "x", and unknown
	 * codes, such as 8, give "?".
	 */
	public static String getStatusSymbol(int state)
	{
		String str;
		switch (state)
		{
		case PatcherConstants.STATE_INSTALLABLE: 
			str = "I";
			break;
		case PatcherConstants.STATE_WRONG_VERSION: 
			str = "!";
			break;
		case PatcherConstants.STATE_DISCARDED: 
			str = "D";
			break;
		case PatcherConstants.STATE_MISSING_REQUIREMENTS: 
			str = "x";
			break;
		case PatcherConstants.STATE_MISSING_PLUGIN: 
			str = "p";
			break;
		case PatcherConstants.STATE_FILTERED: 
			str = "x";
			break;
		case PatcherConstants.STATE_OUTDATED: 
			str = "-";
			break;
		case PatcherConstants.STATE_MISSING_TUNNEL_WEB: 
			str = "t";
			break;
		case PatcherConstants.STATE_OVERRIDDEN: 
			str = "o";
			break;
		case PatcherConstants.STATE_NO_SRC: 
			str = "s";
			break;
		default: 
			str = "?";
		}
		return str;
	}
}
