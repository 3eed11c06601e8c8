/*
 * Accepts every file name except those starting with a dot, the Unix hidden-file convention; the
 * directory argument is ignored.
 */
package com.liferay.tools.patching.filter;

import java.io.File;
import java.io.FilenameFilter;

public final class HiddenFileFilter implements FilenameFilter
{
	@Override
	public final boolean accept(File directory, String name)
	{
		boolean accepted;
		if (name.startsWith(".")) {
			accepted = false;
		} else {
			accepted = true;
		}
		return accepted;
	}
}
