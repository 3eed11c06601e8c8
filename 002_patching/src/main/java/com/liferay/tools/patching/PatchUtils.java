package com.liferay.tools.patching;

import com.liferay.tools.patching.config.ConfigurationException;
import com.liferay.tools.patching.config.PatchingException;
import com.liferay.tools.patching.engine.ModuleInfo;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.engine.PortalPatcher;
import com.liferay.tools.patching.util.PluginUtil;

/**
 * Access to the patched product, and the lookups the commands share.
 */
public final class PatchUtils {

	private static PatchConfig config;

	/**
	 * Returns the first module whose module id is one of the fix pack's, or null.
	 */
	public static ModuleInfo findModule(FixPack fixPack, ModuleInfo[] modules) {
		for (String moduleId : fixPack.getModuleIds()) {
			if (moduleId == null) {
				continue;
			}

			ModuleInfo module = (ModuleInfo)PluginUtil.getPluginById(moduleId, modules);

			if (module != null) {
				return module;
			}
		}

		return null;
	}

	/**
	 * The installation of the loaded profile, created on the first call.
	 */
	public static PatchConfig getConfig() {
		if (config == null) {
			config = new PortalPatcher();
		}

		return config;
	}

	/**
	 * The store folder without its trailing separator.
	 */
	public static String getStoreDirectory(String storePath) {
		if (storePath.endsWith("/")) {
			return storePath.substring(0, storePath.length() - 1);
		}

		return storePath;
	}

	public static boolean isJdk6Enabled() throws ConfigurationException {
		return "jdk6".equals(getConfig().getSourceType());
	}

	public static boolean isJdk6Mode() throws PatchingException {
		return "jdk6".equals(getConfig().getSourceType());
	}

}
