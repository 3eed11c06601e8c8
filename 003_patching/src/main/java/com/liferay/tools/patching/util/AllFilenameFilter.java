package com.liferay.tools.patching.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filter that accepts everything from the directory listing.
 *
 */
public class AllFilenameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		// Every entry is accepted, including subdirectories and hidden files.
		return true;
	}

}
