package com.liferay.tools.patching.engine;

import com.liferay.tools.patching.InvalidPathException;

/**
 * Resolves the WAR_PATH files of a plugin's patches inside the plugin's folder.
 */
public final class PluginSource implements PathResolver {

	private final String pluginPath;

	public PluginSource(String pluginPath) {
		this.pluginPath = pluginPath;
	}

	@Override
	public final String resolve(String path) throws InvalidPathException {
		if (path.startsWith("WAR_PATH")) {
			return pluginPath + "/" + path.substring("WAR_PATH".length() + 1);
		}

		throw new InvalidPathException(path);
	}
}
