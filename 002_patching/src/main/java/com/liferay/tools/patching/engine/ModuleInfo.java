package com.liferay.tools.patching.engine;

import com.liferay.tools.patching.PluginFormatException;
import com.liferay.tools.patching.product.Plugin;

/**
 * A plugin deployed in the portal, read from its WEB-INF descriptor.
 */
public class ModuleInfo extends Plugin {

	public ModuleInfo(PortalPatcher patcher, String path, String moduleId)
		throws PluginFormatException {

		super(null, path, moduleId);
	}

	/**
	 * The version part of the module id "group/name/version/type", empty if it has none.
	 */
	public String getVersion() {
		String[] parts = getModuleId().split("/");

		if (parts.length > 2) {
			return parts[2];
		}

		return "";
	}
}
