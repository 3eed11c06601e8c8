/*
 * Reports, for each discovered plugin, the custom JSPs it overrides as hook entries and its ext
 * changes as ext entries, listed under the plugin's name. The options are ignored, and the exit
 * code is always 0 unless an exception escapes.
 */
package com.liferay.tools.patching.command;

import lombok.SneakyThrows;

import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.engine.ModuleInfo;
import com.liferay.tools.patching.engine.PatchConfig;

import org.apache.log4j.Logger;

public class ListHooksCommand implements Command
{

	private static Logger logger = Logger.getLogger(ListHooksCommand.class);

	public ListHooksCommand() { }

	@SneakyThrows
	@Override
	public final int execute(com.liferay.tools.patching.Command options) {

		PatchingConfig.ensureLoaded();
		
		PatchConfig patchConfig = PatchUtils.getConfig();

		ModuleInfo[] plugins = patchConfig.discoverPlugins();

		for (ModuleInfo plugin: plugins) {
			String[] hooks = plugin.getCustomJsps();
			String[] extensions = plugin.getExtChanges();

			// Plugins with neither kind of change print nothing, not even their name.
			if (hooks.length > 0 || extensions.length > 0) {
				logger.info(plugin.getName() + ": ");

				for (String hook : hooks) {
					logger.info("  " + hook + " (hook)");
				}

				for (String extension : extensions) {
					logger.info("  " + extension + " (ext)");
				}
			}
		}

		return 0;
	}
}
