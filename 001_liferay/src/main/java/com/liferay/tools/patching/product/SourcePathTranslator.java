/*
 * Maps a path as named inside a patch to a file under the configured source tree. It rewrites
 * library, properties and index prefixes and rejects WAR_PATH and GLOBAL_LIB_PATH names that lack
 * the jdk6 prefix.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.InvalidPathException;
import com.liferay.tools.patching.configuration.Configuration;

public class SourcePathTranslator implements PathTranslator {

	public static final String LIB_FOLDER = "WAR_PATH/WEB-INF/lib";

	public String patcherToPortal(String patcherName)
		throws InvalidPathException {

		if (patcherName.startsWith("jdk6/WAR_PATH/WEB-INF/lib")) {
			// Skips the length of "jdk6/WAR_PATH/WEB-INF/lib", so
			// "jdk6/WAR_PATH/WEB-INF/lib/x.jar" keeps "/x.jar" and lands under lib/portal.
			return Configuration.getSourcePath() + "/" + "lib/portal" +
				"/" +
				patcherName.substring(
					LIB_FOLDER.length() + "jdk6/".length());
		}
		else if (patcherName.startsWith("jdk6/GLOBAL_LIB_PATH")) {
			return Configuration.getSourcePath() + "/" + "lib/global" +
				"/" +
				patcherName.substring(
					"GLOBAL_LIB_PATH".length() + "jdk6/".length());
		}
		else if (patcherName.startsWith("properties") &&
			patcherName.endsWith(".properties")) {

			StringBuilder sb = new StringBuilder(7);

			sb.append(Configuration.getSourcePath());
			sb.append("/");
			sb.append("portal-impl");
			sb.append("/");
			sb.append("src");
			sb.append("/");
			// Drops "properties/", so "properties/portal.properties" maps to
			// portal-impl/src/portal.properties under the source path.
			sb.append(patcherName.substring("properties".length() + 1));

			return sb.toString();
		}
		else if (patcherName.startsWith("indexes/add.")) {
			// 12 is the length of "indexes/add.", so "indexes/add.x.sql" maps to sql/x.sql; the
			// remove branch does the same with 15, the length of "indexes/remove.".
			return Configuration.getSourcePath() +
				"/sql/" + patcherName.substring(12);
		}

		else if (patcherName.startsWith("indexes/remove.")) {
			return Configuration.getSourcePath() +
				"/sql/" + patcherName.substring(15);
		}

		// Paths of these kinds have no source equivalent, so they fail here instead of falling
		// through to the plain join below.
		if (patcherName.startsWith("WAR_PATH") ||
			patcherName.startsWith("GLOBAL_LIB_PATH")) {

			throw new InvalidPathException(patcherName);
		}

		return Configuration.getSourcePath() + "/" + patcherName;
	}

}
