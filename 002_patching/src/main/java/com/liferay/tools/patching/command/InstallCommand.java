/*
 * Installs every patch found in the patches folder and records the resulting patch level.
 * Arguments are checked first, then the folder's patches are loaded, validated and sorted by
 * version; unless -force was given, the run stops early when they match the installed set or would
 * drop previously fixed issues. For binary products without tunnel web, plugin checksums are taken
 * before and after installation and plugins are auto-updated, so a mismatch can be reported. Exit
 * code 0 means success or nothing to do, 1 a rejected argument or check, and 2 a failed
 * installation.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.FixPack;
import com.liferay.tools.patching.PatchException;
import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.engine.PortalPatcher;
import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.file.PatchResolver;
import com.liferay.tools.patching.file.PluginDependencies;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class InstallCommand extends AbstractCommand
{
	private static Logger logger = Logger.getLogger(InstallCommand.class);
	
	
	/**
	 * Only ever set to true, from the -force switch; when set, it skips both the comparison with
	 * installed patches and the fixed-issues check.
	 */
	private boolean force;

	public InstallCommand() { }


	@SneakyThrows
	@Override
	public final int execute(com.liferay.tools.patching.Command options) {

		options.setReservedKeywords(new String[] {"-force", "-validation=no-fail", "-validation=off"});

		if (options.isSetKeyword("-force")) {
			this.force = true;
		}

		// Any argument left after the known options is an error
		String[] args = options.getParameters();
		// Any leftover parameter rejects the whole run with exit code 1 before any patch is
		// loaded.
		if (args.length > 0) {
			logger.error("Inadequate argument(s) for the install command.");
			logger.info("Please run 'help install' command for the usage.");

			return 1;
		}


		PatchConfig config = PatchUtils.getConfig();

		// Resolve available patches from the patches folder
		FixPack[] patches = PatchResolver.loadPatchDirectory(PatchingConfig.getPatchesFolderPath(), config);

		patches = PatchResolver.validatePatches(patches);

		patches = PatchResolver.sortByVersion(patches);

		PatchResolver.installPatches(patches);

		if (!this.force) {
			// Compare the available and applied patches
			String[] installedPatches = config.getInstalledPatches();

			// Sorting in place is what makes the binarySearch below valid.
			Arrays.sort(installedPatches);

			boolean write = false;
			// Different counts mean a change without any search, e.g. 2 available against 1
			// installed; with equal counts, installed [a, b] and available [a, c] still set write
			// because c is not found.
			if(patches.length != installedPatches.length) {
				write = true;
			}
			else {
				for (FixPack patch: patches) {
					int res = Arrays.binarySearch(installedPatches, patch.getFullName());
					if (res <0) {
						write = true;
						break;
					}
				}
			}

			if (!write) {
				if(installedPatches.length == 0) {
					logger.info("There's no patch available for install.");
				}
				else {
					logger.info("The system already has the available patches installed (" 
							+ StringUtil.merge(installedPatches, ", ") + ").");
				}

				return 0;
			}

			// Check if the installation will overwrite a previous patch
			String[] revertedKeys = PatchResolver.subtractFixedIssues(config.getFixedIssues(), patches);
			if (revertedKeys.length > 0) {
				logger.info("Running install would revert some of the previous fixes.");
				logger.info("Installation process is stopped.");
				System.out.println();
				FileUtil.printResource("content/less-fix.txt");

				return 1;
			}
		}

		// Uninstall old patches
		if (logger.isDebugEnabled()) {
			logger.debug("Reverting previous patches before installing");
		}

		if (patches.length == 0) {
			logger.info("0 patch is available, the product is being reverted to the default state...");
		}
		else if (patches.length == 1) {
			logger.info("One patch is ready to be installed. Applying " 
					+ patches[0].getName() + "...");
		}
		else {
			logger.info(patches.length + " patches are being installed...");
		}

		// Choose the plugin manager instance
		PortalPatcher binary = null;
		Map<String,String> checksums = new HashMap<String, String>();

		// The assignment happens for every binary product, so binary is non-null even with tunnel
		// web and then selects installPatchesWithOptions below, while checksums stay empty.
		if("binary".equals(config.getType()) && !(binary = (PortalPatcher) config).hasTunnelWeb()) {
			checksums = PluginDependencies.computeChecksums();
		}

		config.cleanUpPatchBackups();

		// Install selected patches on the system
		if (logger.isDebugEnabled()) {
			logger.debug("Reverting done, installing patches.");
		}


		
		try
		{
			if (binary != null) {
				binary.installPatchesWithOptions(patches, options);
			} else {
				config.installPatches(patches);
			}

		} catch (PatchException e) {
			logger.error("Deployment validaton returned with failure. Restored the previous patch level.");
			logger.info("Please review the logs for more information.");
			return 2;
		}
		
		Map<String,String> newChecksums = new HashMap<>();

		// Auto-update plug-in
		if (binary != null && !binary.hasTunnelWeb()) {
			// Re-install the plugins that may have been over-written,
			// then compute the new checksums and compare them
			PluginDependency[] deps = PluginDependencies.getPluginDependencies(binary);
			
			binary.autoUpdatePlugins(deps);
			newChecksums = PluginDependencies.computeChecksums();

			// Advice the user to redeploy all the plug-ins
			if (!PluginDependencies.checksumsMatch(checksums, newChecksums)) {
				logger.warn("Servlet filters have been updated. Plugins should be" 
						+ " redeployed on the server to become " 
						+ "compatible with this patch level.");
			}
		}

		// Write version info
		PatchResolver.writePatchLevel(patches, config.getHistoryFilePath());

		if (patches.length == 0)
		{
			logger.info("The product is successfully reverted to default state.");
		}
		else if (patches.length == 1)
		{
			logger.info("The installation was successful. One patch is installed on the system.");
		}
		else
		{
			logger.info("The installation was successful. " + patches.length + " patches are installed on the system.");
		}

		return 0;
	}
}
