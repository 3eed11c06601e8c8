/*
 * Maps patch-relative names to absolute product paths for binary installs. WAR_PATH and
 * GLOBAL_LIB_PATH map to the configured folders, properties files and index scripts map into
 * portal-impl.jar under the WAR, and TUNNEL_WEB_PATH uses a static path that setTunnelWebPath must
 * set first. Any other name throws InvalidPathException.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.InvalidPathException;
import com.liferay.tools.patching.configuration.Configuration;

/**
 * The class for translating file paths for binary patches.
 *
 */
public class BinaryPathTranslator implements PathTranslator {

	public static void setTunnelWebPath(String path) {
		_tunnelWebPath = path;
	}

	public String patcherToPortal(String patcherName)
		throws InvalidPathException {

		// The +1 drops the slash after the prefix, so "WAR_PATH/WEB-INF/web.xml" becomes the WAR
		// path plus "/WEB-INF/web.xml".
		if (patcherName.startsWith("WAR_PATH")) {
			return Configuration.getWarPath() + "/" +
				patcherName.substring("WAR_PATH".length() + 1);
		}
		else if (patcherName.startsWith("GLOBAL_LIB_PATH")) {
			return Configuration.getGlobalLibPath() + "/" +
				patcherName.substring("GLOBAL_LIB_PATH".length() + 1);
		}
		// Needs both the prefix and the .properties suffix; other names fall through to the index
		// checks.
		if (patcherName.startsWith(
				"properties") &&
					patcherName.endsWith(".properties")) {

			return Configuration.getWarPath() + "/" +
				"WEB-INF/lib/portal-impl.jar" + "/" +
				patcherName.substring(
					"properties".length() + 1);

		}
		else if (patcherName.startsWith(
			"indexes/add.")) {

			// The whole "indexes/add." is dropped, so "indexes/add.foo.sql" maps to foo.sql in the
			// sql dependencies folder.
			return Configuration.getWarPath() + "/" +
					"WEB-INF/lib/portal-impl.jar/com/liferay/portal/tools/sql/dependencies" +
					"/" +
					patcherName.substring(
						"indexes/add.".length());

		}
		else if (patcherName.startsWith(
			"indexes/remove.")) {

			return Configuration.getWarPath() + "/" +
					"WEB-INF/lib/portal-impl.jar/com/liferay/portal/tools/sql/dependencies" +
					"/" +
					patcherName.substring(
					"indexes/remove.".length());
		}
		else if (patcherName.startsWith("TUNNEL_WEB_PATH")) {
			return _tunnelWebPath + "/" + 
					patcherName.substring("TUNNEL_WEB_PATH".length() + 1);
		}

		throw new InvalidPathException(patcherName);
	}

	private static String _tunnelWebPath;
}
