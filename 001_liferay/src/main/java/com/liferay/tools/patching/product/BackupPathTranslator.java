package com.liferay.tools.patching.product;

/**
 * The class for translating paths during file backup creation.
 *
 */
public class BackupPathTranslator implements PathTranslator {

	/**
	 * Translates lib path to "lib/portal" or "lib/global"
	 */
	public String patcherToPortal(String patcherName) {
		// The 5 extra characters skip "jdk6/" and keep the leading slash, so
		// "jdk6/WAR_PATH/WEB-INF/lib/a.jar" becomes "lib/portal/a.jar".
		if (patcherName.startsWith("jdk6/WAR_PATH/WEB-INF/lib")) {
			return "lib/portal" +
				patcherName.substring("WAR_PATH/WEB-INF/lib".length() + 5);
		}
		if (patcherName.startsWith("jdk6/GLOBAL_LIB_PATH")) {
			return "lib/global" +
				patcherName.substring("GLOBAL_LIB_PATH".length() + 5);
		}

		// Paths with neither prefix are kept unchanged as backup names.
		return patcherName;
	}

}
