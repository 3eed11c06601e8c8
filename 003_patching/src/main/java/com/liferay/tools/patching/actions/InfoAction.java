/*
 * Reports product and patch state to the log. run first refreshes the remote cache, recording
 * success in the static _cacheUpdated flag that later gates the service pack lookup. It then loads
 * the product, its plugins and the patches in the configured patches folder, verifies them, and
 * prints product details and the installed and available patch lists. With no patches it stops
 * there. Otherwise it prints a status line per patch, an optional fix pack note, not-fixed issues,
 * incompatible patches and overridden patches, in that order. Every normal return is 0.
 */
package com.liferay.tools.patching.actions;

import com.liferay.patching.tool.util.DateFormatter;
import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.FakePatch;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.ProxyManager;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.product.Plugin;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This action prints the current information about the system and the patches.
 *
 */
public class InfoAction implements PatchingAction {

	@Override
	public int run(Command command) throws Exception {
		Configuration.failIfNotConfigured();

		// This must run before _printProductInformation, because it sets _cacheUpdated, which
		// _printServicePackInformation reads to decide whether to compute service pack versions at
		// all.
		_updateCache();

		_log.info("Loading product and patch information...");
		Product product = ProductUtil.getProduct();

		Plugin[] plugins = product.listPlugins();

		Patch[] patches = PatchUtil.getPatchList(
			PatchUtil.getAvailablePatches(
				Configuration.getPatchesFolder(), product));

		PatchUtil.verifyPatches(patches);

		// Printing the product information
		_log.info("Product information:");
		_printProductInformation(product, plugins, patches);

		String[] installedPatches = product.getInstalledPatches();

		_printPatchLevelStatus(patches, installedPatches);

		// The empty check comes after the product summary and patch-level status, so those are
		// still printed for an empty patches folder. Only the detailed sections are skipped.
		if (patches.length == 0) {
			_log.info(
				"There is no patch to collect info about. " +
					"Please check your 'patches' folder.");

			return 0;
		}

		_log.info("Detailed patch list: ");

		// Listing the patches with some status information
		_listAvailablePatches(patches, installedPatches);

		_printPatchDetails(product, patches);

		// Printing not fixed issues warning
		_printNotFixedIssues(product.getFixedIssues(), patches);

		_printIncompatiblePatches(patches);

		// Printing overridden patches
		_printOverriddenPatches(patches);

		return 0;
	}

	/**
	 * Builds one log line per patch, for example "  [*X] id :: Installed; Will be installed.",
	 * where X is the state's short name. Wrong-version patches are skipped here and reported by
	 * _printIncompatiblePatches instead. The asterisk marks ids found in patchLevel, and a space
	 * takes its place otherwise, so the columns stay aligned.
	 */
	private void _listAvailablePatches(Patch[] patches, String[] patchLevel) {
		for (Patch patch : patches) {

			// Incompatible patches are listed separately

			if (patch.getStatus() == PatcherConstants.STATE_WRONG_VERSION) {
				continue;
			}

			boolean isInstalled = PatchUtil.isPatchInstalled(
				patch, patchLevel);

			StringBuilder sb = new StringBuilder(20);

			sb.append("  [");

			if (isInstalled) {
				sb.append("*");
			}
			else {
				sb.append(" ");
			}

			sb.append(PatcherConstants.getStateShortName(patch.getStatus()));

			sb.append("] ");

			sb.append(patch.getManifestId());

			sb.append(" :: ");

			if (isInstalled) {
				sb.append("Installed; ");
			}
			else {
				sb.append("Currently not installed; ");
			}

			// Only STATE_INSTALLABLE yields "Will be installed."; every other status that reaches
			// this point appends its status message as the reason.
			switch (patch.getStatus()) {
				case PatcherConstants.STATE_INSTALLABLE:
					sb.append("Will be installed.");
					break;

				default:
					sb.append("Won't be installed: " + patch.getStatusMessage());
					break;
			}

			if (!StringUtil.isNull(patch.getCustomerTicket())) {
				sb.append(" :: ");

				sb.append(patch.getCustomerTicket());
			}

			if (!StringUtil.isNull(patch.getBuiltFor())) {
				sb.append(" :: ");

				sb.append("Built for ");
				sb.append(patch.getBuiltFor());
			}

			// For installable patches the status message is not shown in the reason above, so a
			// non-empty message is surfaced here as a warning on a second, indented line.
			if ((patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) &&
				(!StringUtil.isNull(patch.getStatusMessage()))) {

				sb.append("\n");

				sb.append("  * ");

				sb.append("WARNING: ");
				sb.append(patch.getManifestId());
				sb.append(patch.getStatusMessage());
			}

			_log.info(sb.toString());
		}
	}

	/**
	 * Ids go into a HashSet, so duplicates collapse and the printed order is not defined. Nothing
	 * is printed when no patch has STATE_WRONG_VERSION.
	 */
	private void _printIncompatiblePatches(Patch[] patches) {
		Set<String> incompatiblePatches = new HashSet<String>();

		for (Patch patch : patches) {
			if (patch.getStatus() == PatcherConstants.STATE_WRONG_VERSION) {
				incompatiblePatches.add(patch.getId());
			}
		}

		if (incompatiblePatches.size() > 0) {
			OutputUtil.println();

			_log.info(
				"Patches which are incompatible with current product "+
					"version: ");

			_log.info(
				StringUtil.merge(incompatiblePatches.toArray(), ", "));
		}
	}

	private void _printNotFixedIssues(String[] fixedIssues, Patch[] patches)
		throws IOException {

		// Compares the product's currently fixed issues with the patches in the folder. Each
		// returned issue key is listed, followed by the bundled explanatory text file. An empty
		// result prints nothing.
		String[] regressions = PatchUtil.getRegressions(fixedIssues, patches);

		if (regressions.length == 0) {
			return;
		}

		OutputUtil.println();

		_log.warn(
			"WARNING: some of the currently installed fixes are not " +
				"available:");

		for (String issueKey : regressions) {
			_log.info("  * " + issueKey);
		}

		OutputUtil.println();

		OutputUtil.printFile("content/less-fix-info.txt");
	}

	private void _printOverriddenPatches(Patch[] patches) {
		Set<Patch> overriddenPatches = PatchUtil.getPatchesByStatus(
			patches, PatcherConstants.STATE_OVERRIDDEN);

		if (overriddenPatches.size() > 0) {
			OutputUtil.println();

			String patchWas = "patches were";

			// The wording follows the count: one overridden patch gives "patch was", and two or
			// more give "patches were".
			if (overriddenPatches.size() == 1) {
				patchWas = "patch was";
			}

			_log.warn(
				"WARNING: the following " + patchWas + " overridden by " +
					"another one: " +
						StringUtil.merge(
							PatchUtil.patchSetToArray(overriddenPatches),
							", "));

			_log.warn(
				"Please contact your support representative if you would " +
					"like to resolve the conflict.");
		}
	}

	private void _printPatchDetails(Product product, Patch[] patches) {

		// Only a single installable 6.2.10 hotfix built on SP10 or later
		// gets its included portal fix pack reported

		if (!"6.2.10".equals(product.getVersion())) {
			return;
		}

		List<Patch> patchList = new ArrayList<Patch>();

		for (Patch patch : patches) {
			if ((patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) &&
				("hotfix".equals(patch.getComponent()))) {

				patchList.add(patch);
			}
		}

		// Exactly one installable patch with the "hotfix" component is required; with zero or
		// several, no note is printed.
		if (patchList.size() != 1) {
			return;
		}

		Patch hotfix = patchList.get(0);

		String baseline = hotfix.getBaseline();

		if (baseline.indexOf("6210-sp") == -1) {
			return;
		}

		// Takes the text after "6210-sp" as a byte, so a baseline ending in "6210-sp12" gives 12.
		// Byte.valueOf needs the whole remainder to be a number from -128 to 127; anything else
		// throws NumberFormatException.
		byte SPversion = Byte.valueOf(
			baseline.substring(
				baseline.indexOf("6210-sp") + "6210-sp".length())).
					byteValue();

		if (SPversion < 10) {
			return;
		}

		String[] buildName = hotfix.getBuildName();

		if (buildName.length == 0) {
			return;
		}

		String portalFixpack = null;

		// Scans from the end, so the last entry starting with "portal" is reported. The remaining
		// entries are counted as additional fixes: four build names give "3 additional fix(es)".
		for (int i = (buildName.length - 1); i >= 0; i--) {
			if (buildName[i].startsWith("portal")) {
				portalFixpack = buildName[i];

				break;
			}
		}

		if (portalFixpack == null) {
			return;
		}

		StringBuilder sb = new StringBuilder(7);

		sb.append("The ");
		sb.append(hotfix.getName());
		sb.append(" patch has the ");
		sb.append(portalFixpack);
		sb.append(" fix pack included and ");
		sb.append(buildName.length - 1);
		sb.append(" additional fix(es).");

		OutputUtil.println();

		_log.info(sb.toString());
	}

	/**
	 * Prints the installed ids, or "-" when there are none. The available list appears only when
	 * patches is non-empty, and a blank line always ends the section.
	 */
	private void _printPatchLevelStatus(
		Patch[] patches, String[] patchLevel) {

		if (patchLevel.length > 0) {
			_log.info(
				"Currently installed patches: " +
					StringUtil.merge(patchLevel, ", "));
		}
		else {
			_log.info("Currently installed patches: -");
		}

		if (patches.length > 0) {
			OutputUtil.println();

			_log.info(
				"Available patches: " +
				StringUtil.merge(patches, ", "));
		}

		_log.info("");
	}

	private void _printProductInformation(
		Product product, Plugin[] plugins, Patch[] patches) {

		// Product type and build number are required. A null in either aborts the whole action
		// with a NullPointerException, whose message shows the value as "null".
		if (product.getProductType() == null) {
			throw new NullPointerException(
				"Problem with the product type: " + product.getProductType());
		}

		_log.info("  * installation type: " + product.getProductType());

		if (product.getBuildNumber() == null) {
			throw new NullPointerException(
				"Problem with the build number: " + product.getBuildNumber());
		}

		_log.info("  * build number: " + product.getBuildNumber());

		_printServicePackInformation(product, patches);

		_log.info(
			"  * patching-tool version: " +
				PatchUtil.getPatchingToolVersionDisplayName());

		_log.info("  * time: " + DateFormatter.getCurrentTimeAsISO());

		if (plugins.length > 0) {
			_log.info("  * plugins: " + StringUtil.merge(plugins, ", "));
		}
		else {
			_log.info("  * plugins: no plugins detected");
		}

		_log.info("");
	}

	/**
	 * Both values start at 0 and print as "Not available" unless computed. They are computed only
	 * after a successful cache update. An exception keeps any value not yet assigned at 0 and is
	 * logged only at debug level.
	 */
	private void _printServicePackInformation(Product product, Patch[] patches) {
		int availableSP = 0;
		int installableSP = 0;

		if (_cacheUpdated) {
			try {
				// The available version is derived from a FakePatch built from the product's own
				// fixed issues joined by commas, which reflects what is already on the system. The
				// installable version is derived from the patches in the folder.
				availableSP = PatchUtil.getServicePackVersion(new Patch[] {
						new FakePatch(StringUtil.merge(
							product.getFixedIssues(), ","))
					}, product);

				installableSP = PatchUtil.getServicePackVersion(
					patches, product);
			}
			catch (Exception e) {
				_log.debug(
					"Cannot determine service pack version: " + e.getMessage(),
					e);
			}
		}

		_log.info("  * service pack version:");

		_log.info(
			"    - available SP version: " +
				(availableSP > 0 ? availableSP : "Not available"));

		_log.info(
			"    - installable SP version: " +
				(installableSP > 0 ? installableSP : "Not available"));
	}

	private void _updateCache() {
		// The returned instance is discarded; the call is made before the static proxy queries
		// below.
		ProxyManager.getInstance();

		if (ProxyManager.isHTTPsProxySpecified()) {
			_log.debug("HTTPS proxy is used for the connections");
		}

		if (ProxyManager.isSOCKSProxySpecified()) {
			_log.debug("SOCKS proxy is used for the connections");
		}

		if (!ProxyManager.isHTTPsProxySpecified() &&
			!ProxyManager.isSOCKSProxySpecified() &&
			ProxyManager.isHTTPProxySpecified()) {

			// Note: the order of the checks is important. HTTPs and SOCKS take
			// the precendence over regular HTTP, if more than one protocol-type
			// is selected.

			_log.debug("HTTP proxy is used for the connections");
		}

		// update.cache defaults to true. If updateCacheFolder throws, the assignment is skipped,
		// so _cacheUpdated keeps its previous value. The message goes to info and the stack trace
		// to debug.
		if (Configuration.getBooleanProperty("update.cache", true)) {
			try {
				_cacheUpdated = FileUtil.updateCacheFolder();
			}
			catch (Exception e) {
				_log.info("Cache cannot be updated: " + e.getMessage());

				_log.debug(e, e);
			}

			if (!_cacheUpdated) {
				_log.info(
					"You can turn off the cache update from remote server by " +
						"setting the 'update.cache' property to 'false' in " +
							"the Patching Tool configuration");

				_log.warn("Some information will not be available");
			}
		}
	}

	private static Logger _log = Logger.getLogger(
		InfoAction.class);

	/**
	 * Static, so the value is shared by all instances within the same JVM; it starts false.
	 */
	private static boolean _cacheUpdated;

}
