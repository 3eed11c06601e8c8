/*
 * Accepts names ending in ".zip" unless they start with "liferay-patching-files-"; the directory
 * is not consulted.
 */
package com.liferay.patching.tool.filter;

import java.io.File;
import java.io.FilenameFilter;

public class PatchFileNameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {

		boolean accept = false;

		if (name.endsWith(".zip") &&
			!name.startsWith("liferay-patching-files-")) {

			accept = true;
		}

		return accept;
	}

}
