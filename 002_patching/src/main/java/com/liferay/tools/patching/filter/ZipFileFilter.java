package com.liferay.tools.patching.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class is used to filter zip files.
 */
public final class ZipFileFilter implements FilenameFilter
{
  /**
   * A case-sensitive suffix match; the entry is not checked to be a file.
   */
  @Override
  public final boolean accept(File directory, String name)
  {
	  return name.endsWith(".zip");
  }
}
