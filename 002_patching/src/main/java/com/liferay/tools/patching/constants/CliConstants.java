package com.liferay.tools.patching.constants;

import com.liferay.tools.patching.config.PatchingConfig;

public final class CliConstants
{
	/**
	 * Computed once, when this class is initialized, so the profile must be loaded before this
	 * class is first used.
	 */
	public static final String portalManifestPath = PatchingConfig.getWarPath() + "/" + "WEB-INF/lib/portal-impl.jar" + "/" + "META-INF/MANIFEST.MF";
	public static final String[] COMMAND_NAMES = { "_current", "default", "_current", "info", "add", "update", "rm", "-v", "full", "collisions", "files", "fixed-issues", "source" };
	
	static
	{
		System.getProperty("java.io.tmpdir");
	}
	
	public static final String padding = "Z".concat(" ");
	
	/**
	 * Maps an action code to a one-character status symbol. Codes 3 and 5 share "x", and unknown
	 * codes, such as 8, give "?".
	 */
	public static String getStatusSymbol(int action)
	{
		String str;
		switch (action)
		{
		case 0: 
			str = "I";
			break;
		case 1: 
			str = "!";
			break;
		case 2: 
			str = "D";
			break;
		case 3: 
			str = "x";
			break;
		case 4: 
			str = "p";
			break;
		case 5: 
			str = "x";
			break;
		case 6: 
			str = "-";
			break;
		case 7: 
			str = "t";
			break;
		case 9: 
			str = "o";
			break;
		case 10: 
			str = "s";
			break;
		default: 
			str = "?";
		}
		return str;
	}
}
