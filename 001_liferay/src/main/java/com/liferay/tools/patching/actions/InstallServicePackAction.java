/*
 * Upgrades the product with a Service Pack. If server checking is configured, it first requires
 * the server to be down. It then finds the Service Pack that matches the current build among the
 * patches folder, verifies it, reverts the installed patches and installs it. Next it reloads the
 * product and installs any patches that are installable for the new build. A binary product
 * finally has its plugin dependencies updated. The action returns 0 on success and 1 when the
 * server is running or no Service Pack matches.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.FixPackArchiveDetector;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.PluginDependencyUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.ServerStatusUtil;
import com.liferay.tools.patching.util.ServicePackUtil;

import org.apache.log4j.Logger;

/**
 * The action for installing a Service Pack.
 * It reverts the installed patches, installs the single service pack and
 * then installs any additional patches available for the new product version.
 */
public class InstallServicePackAction implements PatchingAction {

	public int run(Command command) throws Exception {

		// The server status is checked only when it is configured; otherwise installation goes
		// ahead without it.
		if (ServerStatusUtil.isConfigured()) {
			_log.info("Checking server status.");

			if (ServerStatusUtil.isServerDown()) {
				_log.info("Server is down, installation continues.");
			}
			else {
				_log.info("Installation is cancelled.");

				// Nothing has been changed yet, so returning 1 here leaves the product as it was.
				return 1;
			}
		}

		Product product = ProductUtil.getProduct();

		Patch[] patches = PatchUtil.getPatchList(PatchUtil.getAvailablePatches(Configuration.getPatchesFolder(), product), null);

		// ServicePackUtil picks the first Service Pack whose product version equals the current
		// build number.
		Patch servicePack = ServicePackUtil.getServicePack(patches, product);

		if (servicePack == null) {
			_log.error("No Service Pack is available for the current product version.");

			return 1;
		}

		_log.info("Revering product to the original " + product.getBuildNumber() + " version...");

		Patch[] servicePackPatches = { servicePack };
		// Verification runs before revertPatches, so a failing check throws before the product is
		// touched.
		PatchUtil.verifyPatches(servicePackPatches);
		product.revertPatches();

		_log.info("Installing the Service Pack...");
		// The detector gets the Service Pack's full-file replacements only for this install. It is
		// reset to null right after, so later file operations do not use them.
		FileUtil.changeArchiveDetector(new FixPackArchiveDetector(PatchUtil.getFullFileReplacements(new Patch[] {servicePack}, false)));
		product.installPatches(servicePackPatches);
		FileUtil.changeArchiveDetector(new FixPackArchiveDetector(null));

		//installing additional patches
		ProductUtil.reset();
		// The reset comes before getProduct so that the product is fetched afresh after the
		// Service Pack install. The patch lookup below is keyed on this new product.
		Product newProduct = ProductUtil.getProduct();
		Patch[] newPatches = PatchUtil.getInstallablePatches(PatchUtil.getPatchList(PatchUtil.getAvailablePatches(Configuration.getPatchesFolder(), newProduct), null));
		if (newPatches.length > 0) {
			_log.info("Installing additional patches...");
			newProduct.installPatches(newPatches);
		}

		//update plugins
		if (product instanceof BinaryProduct) {
			PluginDependency[] pluginDependencies = PluginDependencyUtil.load(product);
			((BinaryProduct) product).updateUtils(pluginDependencies);
		}

		_log.info("The Service Pack installation was successful.");

		return 0;
	}

	private static Logger _log = Logger.getLogger(InstallServicePackAction.class);
}
