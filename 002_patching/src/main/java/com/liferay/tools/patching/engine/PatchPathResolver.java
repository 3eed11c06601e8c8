/*
 * Turns the variable-prefixed paths of patch metadata into installation paths, using the
 * configured war, global lib and framework module folders and a tunnel-web path that callers set
 * statically. Any prefix it does not know causes an InvalidPathException.
 */
package com.liferay.tools.patching.engine;

import com.liferay.tools.patching.InvalidPathException;
import com.liferay.tools.patching.config.PatchingConfig;

/**
 * Replaces the variables used in the patching metadata with the real paths of the
 * installation.
 */
public final class PatchPathResolver implements PathResolver {
	
	/**
	 * Static and shared by every instance; if it is unset, a TUNNEL_WEB_PATH path resolves to a
	 * string starting with "null".
	 */
	private static String tunnelWebPath;

	public static void setTunnelWebPath(String tunnelWebPath) {
		PatchPathResolver.tunnelWebPath = tunnelWebPath;
	}

	@Override
	public final String resolve(String path) throws InvalidPathException {
		String variable;
		String prefix;
		
		if (path.startsWith("WAR_PATH")) {
			variable = PatchingConfig.getWarPath();
			prefix = "WAR_PATH";
		} else if (path.startsWith("GLOBAL_LIB_PATH")) {
			variable = PatchingConfig.getGlobalLibPath();
			prefix = "GLOBAL_LIB_PATH";
		} else if (path.startsWith("properties") && path.endsWith(".properties")) {
			// A properties file maps into the root of portal-impl.jar, e.g.
			// "properties/portal.properties" becomes
			// "<war>/WEB-INF/lib/portal-impl.jar/portal.properties".
			return PatchingConfig.getWarPath() + "/WEB-INF/lib/portal-impl.jar" + "/" + path.substring("properties".length()+1);
		} else if (path.startsWith("indexes/add.")) {
			// The add and remove forms of one index name map to the same SQL dependency file
			// inside portal-impl.jar.
			return PatchingConfig.getWarPath() + "/WEB-INF/lib/portal-impl.jar/com/liferay/portal/tools/sql/dependencies" + "/" + path.substring("indexes/add.".length());
		} else if (path.startsWith("indexes/remove.")) {
			return PatchingConfig.getWarPath() + "/WEB-INF/lib/portal-impl.jar/com/liferay/portal/tools/sql/dependencies" + "/" + path.substring("indexes/remove.".length());
		} else if (path.startsWith("TUNNEL_WEB_PATH")) {
			variable = tunnelWebPath;
			prefix = "TUNNEL_WEB_PATH";
		} else {
			// The longer MODULES_BASE_PATH prefixes are checked before the bare one; otherwise the
			// bare one would match them first.
			if (path.startsWith("MODULES_BASE_PATH/modules")) {
				variable = PatchingConfig.getFrameworkModulesPath();
				return variable + "/" + path.substring(25);
			} else if (path.startsWith("MODULES_BASE_PATH/portal")) {
				variable = PatchingConfig.getFrameworkPortalPath();
				return variable + "/" + path.substring(24);
			} else if (path.startsWith("MODULES_BASE_PATH")) {
				variable = PatchingConfig.getFrameworkBasePath();
				return variable + "/" + path.substring("MODULES_BASE_PATH".length()+1);
			}
			// buildPatchFileMap catches this exception and skips the path.
			throw new InvalidPathException(path);
		}
		// The +1 drops the separator after the variable, e.g. "GLOBAL_LIB_PATH/x.jar" becomes
		// "<global lib>/x.jar".
		return variable + "/" + path.substring(prefix.length()+1);
	}
}
