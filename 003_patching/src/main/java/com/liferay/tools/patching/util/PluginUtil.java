package com.liferay.tools.patching.util;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.product.Plugin;

import java.util.Arrays;
import java.util.Collection;

/**
 * Finds plugins by module id and maps ext plugin files to patcher paths.
 */
public class PluginUtil {

	public static Plugin getPluginById(
		String moduleId, Collection<Plugin> plugins) {

		for (Plugin plugin : plugins) {
			if (moduleId.equals(plugin.getModuleId())) {
				return plugin;
			}
		}

		return null;
	}

	public static Plugin getPluginById(String moduleId, Plugin[] plugins) {
		return getPluginById(moduleId, Arrays.asList(plugins));
	}

	/**
	 * Returns the first plugin whose module id is one of the patch's module ids, or null.
	 */
	public static Plugin getPluginByPatch(Patch patch, Plugin[] plugins) {
		for (String moduleId : patch.getModuleIds()) {
			Plugin plugin = getPluginById(moduleId, plugins);

			if (plugin != null) {
				return plugin;
			}
		}

		return null;
	}

	public static boolean isPortal(String moduleId) {
		return Patch.PORTAL_MODULE_ID.equals(moduleId);
	}

	/**
	 * Maps a file of an ext plugin to the patcher path of the portal file it overrides, e.g.
	 * "WEB-INF/ext-impl/ext-impl.jar/a/B.class" to "WAR_PATH/WEB-INF/lib/portal-impl.jar/a/B.class".
	 */
	public static String translateExtPath(String extPath) {
		String[] oldSubs = {
			"WEB-INF/ext-impl/ext-impl.jar",
			"WEB-INF/ext-service/ext-service.jar",
			"WEB-INF/ext-util-bridges/ext-util-bridges.jar",
			"WEB-INF/ext-util-java/ext-util-java.jar",
			"WEB-INF/ext-util-taglib/ext-util-taglib.jar",
			"WEB-INF/ext-web/docroot"
		};
		String[] newSubs = {
			"WAR_PATH/WEB-INF/lib/portal-impl.jar",
			"GLOBAL_LIB_PATH/portal-service.jar",
			"WAR_PATH/WEB-INF/lib/util-bridges.jar",
			"WAR_PATH/WEB-INF/lib/util-java.jar",
			"WAR_PATH/WEB-INF/lib/util-taglib.jar", "WAR_PATH"
		};

		return StringUtil.replaceFirst(extPath, oldSubs, newSubs);
	}

}
