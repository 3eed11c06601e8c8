/*
 * Prints each plugin found by discoverPlugins as 'name :: version', one log line apiece, after
 * making sure the patching configuration is loaded; options are ignored and the exit code is 0.
 */
package com.liferay.tools.patching.command;

import lombok.SneakyThrows;

import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.engine.ModuleInfo;
import com.liferay.tools.patching.engine.PatchConfig;

import org.apache.log4j.Logger;

public class ListPatchInfoCommand implements Command
{
	private static Logger logger = Logger.getLogger(ListPatchInfoCommand.class);

	public ListPatchInfoCommand() { }


	@SneakyThrows
	@Override
	public final int execute(com.liferay.tools.patching.Command options) {
		
		
		PatchingConfig.ensureLoaded();
		
		PatchConfig patchConfig = PatchUtils.getConfig();

		ModuleInfo[] modules = patchConfig.discoverPlugins();

		for (ModuleInfo module: modules) {
			logger.info(module.getName() + " :: " + module.getVersion());
		}

		return 0;
	}
}
