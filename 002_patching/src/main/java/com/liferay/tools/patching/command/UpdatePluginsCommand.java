/*
 * Updates plugin dependency libraries for binary products. It works only when the patch config is
 * a PortalPatcher, and it leaves the update to DXP startup on a new patch level. Otherwise it
 * resolves the dependencies and has the patcher update the libraries.
 */
package com.liferay.tools.patching.command;

import lombok.SneakyThrows;

import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.engine.PortalPatcher;
import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.file.PluginDependencies;
import com.liferay.tools.patching.product.PluginDependency;

import org.apache.log4j.Logger;

public class UpdatePluginsCommand extends AbstractCommand {

	private static Logger logger = Logger.getLogger(UpdatePluginsCommand.class);

	@SneakyThrows
	@Override
	public final int execute(com.liferay.tools.patching.Command options) {
		PatchConfig config = PatchUtils.getConfig();
		// Any other config returns 1 and changes nothing.
		if (!(config instanceof PortalPatcher)) {
			logger.info("You can only run the update-plugins action on binary products.");
			return 1;
		}
		PortalPatcher portalPatcher = (PortalPatcher)config;
		if (portalPatcher.isNewPatchLevel()) {
			logger.info("Deploy time dependency JARs will be updated on the DXP startup.");
			return 0;
		}
		PluginDependency[] pluginDependencies = PluginDependencies.getPluginDependencies(portalPatcher);
		portalPatcher.updatePluginLibraries(pluginDependencies, false);
		logger.info("The plugin libraries have been updated.");
		// The hint is printed only when auto.update.plugins is unset or empty, since a missing
		// property yields the "" default.
		if ("".equals(PatchingConfig.getProperty("auto.update.plugins", ""))) {
			System.out.println();
			FileUtil.printResource("content/update-plugins-hint.txt");
		}
		return 0;
	}
}
