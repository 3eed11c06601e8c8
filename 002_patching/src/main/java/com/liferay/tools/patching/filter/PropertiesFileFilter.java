package com.liferay.tools.patching.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class is used to filter properties files.
 */
public final class PropertiesFileFilter implements FilenameFilter
{
	/**
	 * A case-sensitive suffix match; the entry is not checked to be a file.
	 */
	public final boolean accept(File directory, String name)
	{
		return name.endsWith(".properties");
	}
}
