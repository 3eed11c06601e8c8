package com.liferay.tools.patching.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class is used to filter directories
 */
public final class DirectoryFilter implements FilenameFilter
{
	/**
	 * Accepts only names that are directories on disk under the given parent.
	 */
	public final boolean accept(File directory, String name)
	{
		return new File(directory, name).isDirectory();
	}
}
