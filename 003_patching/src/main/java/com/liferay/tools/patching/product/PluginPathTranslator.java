package com.liferay.tools.patching.product;

import com.liferay.tools.patching.InvalidPathException;

/**
 * Translates the patcher paths of a plugin patch into the plugin's folder.
 */
public class PluginPathTranslator implements PathTranslator {

	public PluginPathTranslator(String pluginPath) {
		_pluginPath = pluginPath;
	}

	@Override
	public String patcherToPortal(String patcherName)
		throws InvalidPathException {

		// "WAR_PATH/WEB-INF/lib/a.jar" resolves to the plugin path plus "/WEB-INF/lib/a.jar".
		if (patcherName.startsWith("WAR_PATH/")) {
			return _pluginPath + "/" +
				patcherName.substring("WAR_PATH/".length());
		}

		throw new InvalidPathException(patcherName);
	}

	private String _pluginPath;

}
