/*
 * Maps file names as they appear inside a patch to paths in the tree named by
 * Configuration.getSourcePath(). Prefix checks run in order, so the jdk6 library cases match
 * before the generic ones. A name that matches no case is appended to the source path unchanged.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.InvalidPathException;
import com.liferay.tools.patching.configuration.Configuration;

public class SourcePathTranslator implements PathTranslator {
	public static final String LIB_FOLDER = "WAR_PATH/WEB-INF/lib";

	public String patcherToPortal(String patcherName)
		throws InvalidPathException {

		// The "jdk6/" prefix is 5 characters long

		if (patcherName.startsWith("jdk6/" + LIB_FOLDER)) {
			return Configuration.getSourcePath() + "/" +
				"lib/portal" + "/" +
				patcherName.substring(LIB_FOLDER.length() + 5);
		}
		else if (patcherName.startsWith("jdk6/GLOBAL_LIB_PATH")) {
			return Configuration.getSourcePath() + "/" +
			"lib/global" + "/" +
					patcherName.substring("GLOBAL_LIB_PATH".length() + 5);
		}
		else if (patcherName.startsWith("properties") &&
				patcherName.endsWith(".properties")) {
			// "properties/" is 11 characters long, so properties/portal.properties becomes
			// <source>/portal-impl/src/portal.properties.
			StringBuilder sb = new StringBuilder(7);
			sb.append(Configuration.getSourcePath());
			sb.append("/");
			sb.append("portal-impl");
			sb.append("/");
			sb.append("src");
			sb.append("/");
			sb.append(patcherName.substring(11));
			return sb.toString();
		}
		else if (patcherName.startsWith("indexes/add.")) {
			// Strips "indexes/add." (12 characters), so indexes/add.indexes.sql becomes
			// <source>/sql/indexes.sql.
			return Configuration.getSourcePath() + "/sql/" +
					patcherName.substring(12);
		}
		else if (patcherName.startsWith("indexes/remove.")) {
			// Strips "indexes/remove." (15 characters), leaving the bare file name under sql.
			return Configuration.getSourcePath() + "/sql/" +
					patcherName.substring(15);
		}
		else if (patcherName.startsWith("WAR_PATH") ||
				patcherName.startsWith("GLOBAL_LIB_PATH")) {
			// WAR_PATH and GLOBAL_LIB_PATH names without the jdk6 prefix have no location in a
			// source tree and are rejected.
			throw new InvalidPathException(patcherName);
		}

		return Configuration.getSourcePath() + "/" + patcherName;
	}

}
