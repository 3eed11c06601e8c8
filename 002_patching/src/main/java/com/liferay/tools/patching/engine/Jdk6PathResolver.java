/*
 * Maps jdk6 paths onto a lib layout: "jdk6/WAR_PATH/WEB-INF/lib/a.jar" becomes "lib/portal/a.jar",
 * "jdk6/GLOBAL_LIB_PATH/b.jar" becomes "lib/global/b.jar", and any other path is returned
 * unchanged.
 */
package com.liferay.tools.patching.engine;

public final class Jdk6PathResolver implements PathResolver {
	
	@Override
	public final String resolve(String path) {
		if (path.startsWith("jdk6/WAR_PATH/WEB-INF/lib")) {
			return "lib/portal" + path.substring("jdk6/WAR_PATH/WEB-INF/lib".length());
		} else if (path.startsWith("jdk6/GLOBAL_LIB_PATH")) {
			return "lib/global" + path.substring("jdk6/GLOBAL_LIB_PATH".length());
		}
		return path;
	}
}
