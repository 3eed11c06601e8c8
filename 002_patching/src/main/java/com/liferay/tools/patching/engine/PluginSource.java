package com.liferay.tools.patching.engine;

import com.liferay.tools.patching.InvalidPathException;
import com.liferay.tools.patching.product.PluginPathTranslator;

/**
 * Resolves the WAR_PATH files of a plugin's patches inside the plugin's folder.
 */
public final class PluginSource
	extends PluginPathTranslator implements PathResolver {

	public PluginSource(String pluginPath) {
		super(pluginPath);
	}

	@Override
	public final String resolve(String path) throws InvalidPathException {
		return patcherToPortal(path);
	}
}
