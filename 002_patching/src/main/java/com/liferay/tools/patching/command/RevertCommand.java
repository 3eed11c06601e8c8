/*
 * Removes all installed patches and records an empty patch level. Plugin dependencies are resolved
 * first, then patch backups are cleaned and the patch-level archive is deleted. For binary
 * products without tunnel web, plugins are auto-updated and the checksums from before and after
 * are compared, with a warning that plugins need redeploying when they differ. Returns 0 unless an
 * exception escapes.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.engine.PortalPatcher;
import com.liferay.tools.patching.file.PatchResolver;
import com.liferay.tools.patching.file.PluginDependencies;
import com.liferay.tools.patching.product.PluginDependency;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class RevertCommand extends AbstractCommand
{
	private static Logger logger = Logger.getLogger(RevertCommand.class);
	
	public RevertCommand() { }

	@SneakyThrows
	@Override
	public final int execute(com.liferay.tools.patching.Command options) {
		// Resolve the plug-in dependencies
		PatchConfig config = PatchUtils.getConfig();
		// Resolved before any cleanup, and this same list is passed to autoUpdatePlugins after the
		// revert.
		PluginDependency[] deps = PluginDependencies.getPluginDependencies(config);

		// Start the revert process
		PortalPatcher binary = null;
		Map<String,String> checksums = new HashMap<>();

		if("binary".equals(config.getType()) && !(binary = (PortalPatcher) config).hasTunnelWeb()) {
			checksums = PluginDependencies.computeChecksums();
		}

		config.cleanUpPatchBackups();

		config.deletePatchLevelArchive();

		Map<String,String> newChecksums = new HashMap<>();

		if (binary != null && !binary.hasTunnelWeb()) {
			binary.autoUpdatePlugins(deps);
			newChecksums = PluginDependencies.computeChecksums();
			if (!PluginDependencies.checksumsMatch(checksums, newChecksums)) {
				logger.warn("Servlet filters have been updated. The plugins need to be re-deployed on the server in order for the changes to take effect.");
			}
		}

		// A null patch list records the no-patch state that the final message reports.
		PatchResolver.writePatchLevel(null, config.getHistoryFilePath());

		logger.info("Revert has been executed successfully. There is no patch installed on the system.");

		return 0;
	}
}
