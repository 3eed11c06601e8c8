/*
 * Contract for mapping a patcher path name to an installation path, failing with
 * InvalidPathException.
 */
package com.liferay.patching.tool.translator;

import com.liferay.patching.tool.error.InvalidPathException;

public interface PathTranslator {
	public String patcherToPortal(String patcherName)
		throws InvalidPathException;
}
