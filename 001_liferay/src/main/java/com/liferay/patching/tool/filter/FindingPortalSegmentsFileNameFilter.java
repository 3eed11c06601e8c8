/*
 * Rejects names that begin with a dot, such as hidden files, and accepts all others.
 */
package com.liferay.patching.tool.filter;

import java.io.File;
import java.io.FilenameFilter;

public class FindingPortalSegmentsFileNameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return !name.startsWith(".");
	}

}
