/*
 * Accepts every name in any directory, so listings pass through unfiltered.
 */
package com.liferay.patching.tool.filter;

import java.io.File;
import java.io.FilenameFilter;

public class AllFilenameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return true;
	}

}
