/*
 * Maps a patch path to another path, or rejects it with InvalidPathException.
 */
package com.liferay.tools.patching.engine;

import com.liferay.tools.patching.InvalidPathException;

public interface PathResolver {
	String resolve(String path) throws InvalidPathException;
}
