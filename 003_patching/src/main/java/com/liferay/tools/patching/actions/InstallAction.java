/*
 * Installs the installable patches from the configured patches folder, running as the
 * runIfServerIsDown step of CheckServerIsDownAction. Unless -force is given, it stops early when
 * the installed set already equals the installable set, or when installing would drop issues the
 * product currently has fixed. Otherwise it reverts all patches, installs the new set and, on
 * binary products whose isLiferay7 is false, warns when servlet filters changed. It then records
 * the patch level. It returns 0 on success or when there is nothing to do, 1 on bad arguments or
 * regressions, and 2 when deployment validation fails.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.DeploymentValidationException;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.PluginDependencyUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This action installs the valid patches in the patch folder.
 *
 */
public class InstallAction extends CheckServerIsDownAction {

	@Override
	public int runIfServerIsDown(Command command) throws Exception {
		// The two validation keywords are not read here; the command object is handed to
		// BinaryProduct.installPatches below.
		command.setReservedKeywords(
			new String[] {
				"-force",
				"-validation=no-fail",
				"-validation=off"
			});

		if (command.isSetKeyword("-force")) {
			_force = true;
		}

		String[] arguments = command.getParameters();

		// install takes no positional arguments; any argument ends the run with exit code 1.
		if (arguments.length > 0) {
			_log.error("Inadequate argument(s) for the install command.");
			_log.info("Please run 'help install' command for the usage.");

			return 1;
		}

		Product product = ProductUtil.getProduct();

		Patch patches[] = PatchUtil.getInstallablePatches(
			PatchUtil.getPatchList(
				PatchUtil.getAvailablePatches(
					Configuration.getPatchesFolder(), product)));

		PatchUtil.verifyPatches(patches);

		if (!_force) {
			String[] patchLevel = product.getInstalledPatches();

			// Do a sort, as the system call will be a binary search
			// against patchLevel array.
			Arrays.sort(patchLevel);

			boolean runInstall = false;

			// Installation is skipped only when the counts match and every installable id is found
			// in the sorted patch level. Installed [a, b] with installable [a, b] skips;
			// installable [a, c] runs, because c is missing.
			if (patches.length == patchLevel.length) {
				for (Patch patch : patches) {
					if (Arrays.binarySearch(
							patchLevel, patch.getId()) < 0) {

						runInstall = true;

						break;
					}
				}
			}
			else {
				runInstall = true;
			}

			if (runInstall == false) {
				// Reaching here with an empty patch level means both lists are empty, so the
				// message says no patch is available.
				if (patchLevel.length == 0) {
					_log.info(
						"There's no patch available for install.");
				}
				else {
					_log.info(
						"The system already has the available patches " +
							"installed (" +
								StringUtil.merge(patchLevel, ", ") +
									").");
				}

				return 0;
			}

			// Regressions block the install with exit code 1. -force bypasses both this check and
			// the already-installed check.
			String[] regressions = PatchUtil.getRegressions(
				product.getFixedIssues(), patches);

			if (regressions.length > 0) {
				_log.info(
					"Running install would revert some of the previous fixes.");

				_log.info("Installation process is stopped.");

				System.out.println();

				FileUtil.printFile("content/less-fix.txt");

				return 1;
			}
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Reverting previous patches before installing");
		}

		if (patches.length == 0) {
			_log.info(
				"0 patch is available, the product is being reverted to " +
					"the default state...");
		}
		else if (patches.length == 1) {
			_log.info(
				"One patch is ready to be installed. Applying " +
					patches[0].getName() + "...");
		}
		else {
			_log.info(patches.length + " patches are being installed...");
		}

		// binProduct is non-null only for binary products. The filter snapshot is taken before
		// reverting so that it can be compared with the state after the install.
		final BinaryProduct binProduct;
		Map<String, String> filterHashMapBefore = new HashMap<String, String>();

		if (ProductUtil.isBinaryProduct()) {
			binProduct = (BinaryProduct)product;
		}
		else {
			binProduct = null;
		}

		if ((binProduct != null) && !binProduct.isLiferay7()) {
			filterHashMapBefore =
				PluginDependencyUtil.getServletFiltersHashMap(binProduct);
		}

		// Revert the previously installed patches
		product.revertPatches();

		// Reverting always precedes installing, so an empty patch list returns the product to its
		// default state.
		if (_log.isDebugEnabled()) {
			_log.debug("Reverting done, installing patches.");
		}

		try {
			if (binProduct != null) {
				binProduct.installPatches(patches, command);
			}
			else {
				product.installPatches(patches);
			}
		}
		catch (DeploymentValidationException dve) {
			_log.error(
				"Deployment validaton returned with failure. Restored the " +
					"previous patch level.");
			_log.info("Please review the logs for more information.");

			// The patch history is not written on this path.
			return 2;
		}

		Map<String, String> filterHashMapAfter = new HashMap<String, String>();

		// After installing, plugin dependencies are reloaded and the utils updated before the
		// filters are snapshotted again. Any difference produces the redeploy warning.
		if ((binProduct != null) && !binProduct.isLiferay7()) {
			PluginDependency[] pluginDependencies =
				PluginDependencyUtil.load(binProduct);

			binProduct.updateUtils(pluginDependencies);

			filterHashMapAfter =
				PluginDependencyUtil.getServletFiltersHashMap(binProduct);

			if (!PluginDependencyUtil.isFilterHashMapUnchanged(
					filterHashMapBefore, filterHashMapAfter)) {

				_log.warn(
					"Servlet filters have been updated. Plugins should be " +
						"redeployed on the server to become compatible with " +
							"this patch level.");
			}
		}

		// The patch history is written only on the successful path, including the zero-patch
		// revert.
		PatchUtil.logPatchLevel(patches, product.getPatchHistoryFilePath());

		if (patches.length == 0) {
			_log.info(
				"The product is successfully reverted to default state.");
		}
		else if (patches.length == 1) {
			_log.info(
				"The installation was successful. One patch is installed " +
					"on the system.");
		}
		else {
			_log.info(
				"The installation was successful. " + patches.length +
					" patches are installed on the system.");
		}

		return 0;
	}

	private static Logger _log = Logger.getLogger(InstallAction.class);

	private boolean _force;

}
