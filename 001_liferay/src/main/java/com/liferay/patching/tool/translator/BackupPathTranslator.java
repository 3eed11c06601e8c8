package com.liferay.patching.tool.translator;

/**
 * Translates backup paths under jdk8/GLOBAL_LIB_PATH to lib/global, for
 * example jdk8/GLOBAL_LIB_PATH/ext/my_jar.jar -> lib/global/ext/my_jar.jar.
 * Other paths are returned unchanged.
 */
public class BackupPathTranslator implements PathTranslator {
	@Override
	public String patcherToPortal(String patcherName) {
		// The prefix "jdk8/GLOBAL_LIB_PATH" is 20 characters, so the remainder keeps its leading
		// "/".
		if (patcherName.startsWith("jdk8/GLOBAL_LIB_PATH")) {
			return "lib/global" +
				patcherName.substring("GLOBAL_LIB_PATH".length() + 5);
		}

		return patcherName;
	}
}
