/*
 * A FilenameFilter that accepts every name in any folder, filtering nothing.
 */
package com.liferay.tools.patching.file;

import java.io.File;
import java.io.FilenameFilter;

public final class AcceptAllFilter implements FilenameFilter
{
	@Override public final boolean accept(File folder, String name)
	{
		return true;
	}
}
