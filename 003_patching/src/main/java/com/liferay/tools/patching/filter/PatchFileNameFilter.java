/*
 * Accepts any file whose name ends with the lowercase ".zip" suffix; the check is case-sensitive
 * and ignores the directory.
 */
package com.liferay.tools.patching.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * To find patch files
 *
 */
public class PatchFileNameFilter implements FilenameFilter {

	/** {@inheritDoc} */
	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".zip");
	}
}
