/*
 * Prints a report on a Liferay product's patch state: product details, installed and available
 * patches, a status line per patch, warnings, and fixed issues that installing would lose.
 * doShowInfo calls init first, which fills the shared protected fields from the context, the
 * PatchProvider and the PatchService; each print step then reads those fields.
 * listAvailablePatches assigns a status and message to each available patch, and
 * printIncompatiblePatches later collects the WRONG_VERSION statuses it set, so the step order in
 * doShowInfo matters. Subclasses supply printProductInformation and build it from
 * productInfoHeader and productInfoFooter.
 */
package com.liferay.patching.tool.info;

import com.liferay.patching.tool.constants.PatchStatus;
import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.error.command.CommandException;
import com.liferay.patching.tool.patches.Patch;
import com.liferay.patching.tool.patches.provider.PatchProvider;
import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.patching.tool.product.PatchingToolProduct;
import com.liferay.patching.tool.service.PatchService;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.patching.tool.system.HardwareInfo;
import com.liferay.patching.tool.util.DateFormatter;
import com.liferay.patching.tool.util.OutputUtil;
import com.liferay.patching.tool.util.StringBundler;
import com.liferay.tools.patching.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This DXPInfo is the parent of all DXPInfo provided by Liferay. Contains what is
 * common for all the information versions.
 *
 */
public abstract class AbstractDXPInfo implements DXPInfo {

	/**
	 * cacheUpdated is only stored here; _printDowngradeWarning prints nothing when it is false.
	 */
	public AbstractDXPInfo(Context ctx, boolean cacheUpdated) {
		this.ctx = ctx;
		this.cacheUpdated = cacheUpdated;
	}

	@Override
	public void doShowInfo() throws Exception {
		// Must run before the print steps, which all read the fields init assigns and would hit
		// null fields without it.
		init();

		printProductInformation();
		printCurrentlyInstalledPatches();
		printAvailablePatches();
		// Runs before printIncompatiblePatches, which lists the WRONG_VERSION statuses this step
		// assigns.
		listAvailablePatches();
		printWarningMessages();
		printPatchDetails();
		printNotFixedIssues();
		printIncompatiblePatches();
		printOverriddenPatches();
	}

	/**
	 * Every field is assigned before the empty check, so they are set even when no patches are
	 * found; the return only skips the loading message. Installable patches are derived from the
	 * patch list together with the installed patch IDs.
	 */
	public void init() {
		liferayProduct = ctx.getLiferayProduct();
		availablePatches = provider.getAvailablePatches(ctx);
		patchList = patchService.getPatchList(availablePatches);
		installedPatches = liferayProduct.getInstalledPatches();
		installablePatches = patchService.getInstallablePatches(
			patchList, installedPatches);

		if (availablePatches.isEmpty()) {
			_log.info(
				"There are no patches to view information on. Please check " +
					"your 'patches' folder.");

			return;
		}

		_log.info("Loading product and patch information...");
	}

	public abstract void printProductInformation();

	protected void listAvailablePatches() {
		_log.info("Detailed patch list: ");

		// The first installable patch of type "fixpack", or null as installableFP, decides which
		// hotfix case below applies and names the fix pack in upgrade messages.
		Optional<Patch> installableFixPack = installablePatches.stream(
		).filter(
			p -> p.getType(
			).equals(
				"fixpack"
			)
		).findFirst();
		Patch installableFP = installableFixPack.orElse(null);

		// Patches that are not installable get OUTDATED, MISSING_REQUIREMENTS or WRONG_VERSION
		// with a message, installable ones get ALREADY_INSTALLED or INSTALLABLE, and each is then
		// printed as one line.
		for (Patch patch : availablePatches) {
			// A patch that is already WRONG_VERSION when the loop starts is neither reclassified
			// nor printed.
			if (patch.getStatus() == PatchStatus.WRONG_VERSION) {
				continue;
			}

			if (!installablePatches.contains(patch)) {
				boolean alreadyInstalled = installedPatches.contains(
					patch.getId());

				// Installed but not installable means superseded: an installed hotfix is reported
				// as removed, and any other installed patch as upgraded to the installable fix
				// pack.
				if (alreadyInstalled) {
					patch.setStatus(PatchStatus.OUTDATED);

					if (Objects.equals("hotfix", patch.getType())) {
						patch.setStatusMessage("Will be removed");
					}
					else {
						String installableFpId =
							installableFixPack.get(
							).getId();

						patch.setStatusMessage(
							"Will be upgraded to " + installableFpId);
					}
				}
				else {
					if (Objects.equals("hotfix", patch.getType())) {
						// Installed IDs are classified by prefix, taking the first match of each:
						// "u" for an update, "sp" for a service pack and "dxp" for a fix pack.
						Optional<String> installedUpdate =
							installedPatches.stream(
							).filter(
								p -> p.startsWith("u")
							).findFirst();
						Optional<String> installedSP =
							installedPatches.stream(
							).filter(
								p -> p.startsWith("sp")
							).findFirst();
						Optional<String> installedFixPack =
							installedPatches.stream(
							).filter(
								p -> p.startsWith("dxp")
							).findFirst();
						Optional<Patch> installableHotFix =
							installablePatches.stream(
							).filter(
								p -> p.getType(
								).equals(
									"hotfix"
								)
							).findFirst();

						// Stays empty when no hotfix is installable; in the SP or update branch
						// this makes the patch WRONG_VERSION.
						String installableHotfixId = "";

						if (installableHotFix.isPresent()) {
							installableHotfixId =
								installableHotFix.get(
								).getId();
						}

						String requirements = patch.getRequirements();
						String requirementsToPrint = requirements;

						// A requirement starting with "base" is shown as "GA1" and marks the
						// hotfix as built for GA1.
						if (requirements.startsWith("base")) {
							requirementsToPrint = "GA1";
						}

						boolean ga1Required = requirements.startsWith("base");

						boolean ga1PatchLevel = false;

						// GA1 level means no fix pack, service pack or update ID is installed.
						if (!installedFixPack.isPresent() &&
							!installedSP.isPresent() &&
							!installedUpdate.isPresent()) {

							ga1PatchLevel = true;
						}

						// You have GA1

						if (ga1PatchLevel && (installableFP == null)) {
							// On plain GA1 with no fix pack to install, a hotfix built on base is
							// OUTDATED because a newer installable hotfix exists, and any other
							// hotfix cannot apply to GA1.
							if (ga1Required) {
								patch.setStatus(PatchStatus.OUTDATED);
								patch.setStatusMessage(
									"A newer patch is available: " +
										installableHotfixId);
							}
							else {
								patch.setStatus(
									PatchStatus.MISSING_REQUIREMENTS);
								patch.setStatusMessage("Incompatible with GA1");
							}
						}

						// A fix pack is installable

						else if (installableFP != null) {
							// A hotfix whose requirements equal the installable fix pack ID is
							// OUTDATED. Otherwise it is MISSING_REQUIREMENTS, and the message says
							// "is installed" only when that fix pack is already installed.
							// Example: installable "dxp-5", installed "dxp-4", hotfix requiring
							// "dxp-4" gives "It requires dxp-4 but dxp-5 will be installed".
							String installableId = installableFP.getId();

							if (installedFixPack.isPresent()) {
								String installedFP = installedFixPack.get();

								if (Objects.equals(
										installableId, installedFP)) {

									if (Objects.equals(
											installableId, requirements)) {

										patch.setStatus(PatchStatus.OUTDATED);
										patch.setStatusMessage(
											"A newer patch is available: " +
												installableHotfixId);
									}
									else {
										patch.setStatus(
											PatchStatus.MISSING_REQUIREMENTS);
										patch.setStatusMessage(
											"It requires " +
												requirementsToPrint +
													" but " + installableId +
														" is installed");
									}
								}
								else if (Objects.equals(
											installableId, requirements)) {

									patch.setStatus(PatchStatus.OUTDATED);
									patch.setStatusMessage(
										"A newer patch is available: " +
											installableHotfixId);
								}
								else {
									patch.setStatus(
										PatchStatus.MISSING_REQUIREMENTS);
									patch.setStatusMessage(
										"It requires " + requirementsToPrint +
											" but " + installableId +
												" will be installed");
								}
							}
							else if (Objects.equals(
										installableId, requirements)) {

								patch.setStatus(PatchStatus.OUTDATED);
								patch.setStatusMessage(
									"A newer patch is available: " +
										installableHotfixId);
							}
							else {
								patch.setStatus(
									PatchStatus.MISSING_REQUIREMENTS);
								patch.setStatusMessage(
									"It requires " + requirementsToPrint +
										" but " + installableId +
											" will be installed");
							}
						}

						// GA1 not installed, you have a SP/U

						else if (installedSP.isPresent() ||
								 installedUpdate.isPresent()) {

							// An update ID takes precedence over a service pack ID as the base.
							// The hotfix is OUTDATED only when some hotfix is installable and its
							// requirements equal the base. Example: base "u5" and requirements
							// "u4" give "Incompatible with u5".
							String base = installedUpdate.isPresent() ?
								installedUpdate.get() : installedSP.get();

							if (StringUtil.isNull(installableHotfixId)) {
								patch.setStatus(PatchStatus.WRONG_VERSION);
								patch.setStatusMessage(
									"Incompatible with " + base);
							}
							else if (Objects.equals(
										patch.getRequirements(), base)) {

								patch.setStatus(PatchStatus.OUTDATED);
								patch.setStatusMessage(
									"A newer patch is available: " +
										installableHotfixId);
							}
							else {
								patch.setStatus(PatchStatus.WRONG_VERSION);
								patch.setStatusMessage(
									"Incompatible with " + base);
							}
						}

						// You have a fixpack

						else if (installedFixPack.isPresent()) {
							// Reached only when a fix pack is installed but none is installable,
							// so a hotfix that is not installable cannot meet its requirement.
							String installedFixPackName =
								installedFixPack.get();

							patch.setStatus(PatchStatus.MISSING_REQUIREMENTS);
							patch.setStatusMessage(
								"It requires " + requirementsToPrint +
									" but " + installedFixPackName +
										" is installed");
						}
					}
				}
			}
			else {
				// An installable patch whose ID is already installed is ALREADY_INSTALLED;
				// otherwise it is INSTALLABLE.
				if (installedPatches.contains(patch.getId())) {
					patch.setStatus(PatchStatus.ALREADY_INSTALLED);
				}
				else {
					patch.setStatus(PatchStatus.INSTALLABLE);
				}
			}

			// The line reads "  [", then "*" if installed or a space, the short status name, "] ",
			// the ID, " :: ", the install state and the status text. Optional " :: " segments for
			// the ticket and the built-for value follow.
			StringBundler sb = new StringBundler();

			boolean isInstalled = patchService.isPatchInstalled(
				patch, installedPatches);

			sb.append("  [");

			if (isInstalled) {
				sb.append("*");
			}
			else {
				sb.append(" ");
			}

			String status = PatchStatus.getStateShortName(patch.getStatus());

			sb.append(status);
			sb.append("] ");
			sb.append(patch.getId());

			sb.append(" :: ");

			if (isInstalled) {
				if (Objects.equals(
						PatchStatus.ALREADY_INSTALLED, patch.getStatus())) {

					sb.append("Already installed");
				}
				else {
					sb.append("Installed: ");
				}
			}
			else {
				sb.append("Currently not installed: ");
			}

			if (patch.getStatus() == PatchStatus.ALREADY_INSTALLED) {
				if (!installablePatches.contains(patch) &&
					Objects.equals("hotfix", patch.getType())) {

					sb.append("Will be removed");
				}
				else {
					sb.append("");
				}
			}
			else if (patch.getStatus() == PatchStatus.INSTALLABLE) {
				sb.append("Will be installed: ");
			}
			else {
				sb.append(patch.getStatusMessage());
			}

			if (!StringUtil.isNull(patch.getCustomerTicket())) {
				sb.append(" :: ");

				sb.append(patch.getCustomerTicket());
			}

			String builtFor = patch.getBuiltFor();

			// The built-for segment is shown only when it is set and differs from both LIFERAY and
			// LIFERAYSECURITY.
			if (!StringUtil.isNull(builtFor) &&
				!Objects.equals(builtFor, "LIFERAY") &&
				!Objects.equals(builtFor, "LIFERAYSECURITY")) {

				sb.append(" :: ");
				sb.append("Built for ");
				sb.append(patch.getBuiltFor());
			}

			_log.info(sb.toString());
		}
	}

	protected void printAvailablePatches() {
		// Prints the patch names joined by commas; an empty patch list prints nothing.
		if (!patchList.isEmpty()) {
			Stream<Patch> stream = patchList.stream();

			String joinedList = stream.map(
				Patch::getName
			).collect(
				Collectors.joining(",")
			);

			_log.info("Available patches: " + joinedList);

			OutputUtil.println();
		}
	}

	protected void printCurrentlyInstalledPatches() {
		List<String> showable = new ArrayList<>();

		// Only IDs starting with "dxp" or "hotfix" are shown, so a product with only "u5"
		// installed prints "-".
		for (String installedPatch : installedPatches) {
			if (installedPatch.startsWith("dxp") ||
				installedPatch.startsWith("hotfix")) {

				showable.add(installedPatch);
			}
		}

		if (!showable.isEmpty()) {
			_log.info(
				"Currently installed patches: " + String.join(",", showable));

			OutputUtil.println();
		}
		else {
			_log.info("Currently installed patches: -");
		}
	}

	protected void printIncompatiblePatches() {
		// A HashSet drops duplicate IDs, and the joined order is not fixed.
		Set<String> incompatiblePatches = new HashSet<>();

		for (Patch patch : availablePatches) {
			if (patch.getStatus() == PatchStatus.WRONG_VERSION) {
				incompatiblePatches.add(patch.getId());
			}
		}

		if (!incompatiblePatches.isEmpty()) {
			OutputUtil.println();
			_log.info(
				"Patches that are incompatible with the current product " +
					"version: ");

			_log.info(String.join(",", incompatiblePatches));
		}
	}

	protected void printNotFixedIssues() throws Exception {
		// Regressions are computed by the patch service from the product's fixed issues and the
		// installable patches. When there are any, they are listed, the explanatory output file is
		// printed, and the downgrade warning check follows.
		List<String> regressions = patchService.getRegressions(
			liferayProduct.getFixedIssues(), installablePatches);

		if (!regressions.isEmpty()) {
			OutputUtil.println();
			_log.warn(
				"WARNING: some of the currently installed fixes are not " +
					"available:");

			for (String issueKey : regressions) {
				_log.info("  * " + issueKey);
			}

			OutputUtil.println();
			OutputUtil.printFile("output/less-fix-info.output");

			_printDowngradeWarning(regressions);
		}
	}

	protected void printOverriddenPatches() {
		Set<Patch> overriddenPatches = patchService.getPatchesByStatus(
			availablePatches, PatchStatus.OVERRIDDEN);

		if (!overriddenPatches.isEmpty()) {
			OutputUtil.println();

			String patchWas = "patches were";

			// Chooses singular or plural wording for the warning.
			if (overriddenPatches.size() == 1) {
				patchWas = "patch was";
			}

			Stream<Patch> stream = overriddenPatches.stream();

			String joinedList = stream.map(
				Patch::getName
			).collect(
				Collectors.joining(",")
			);

			_log.warn(
				"WARNING: the following " + patchWas +
					" overridden by another one: " + joinedList);

			_log.warn(
				"Please contact your support representative if you would " +
					"like to resolve the conflict");
		}
	}

	protected void printPatchDetails() {
		List<Patch> actualPatchList = new ArrayList<>();

		for (Patch patch : patchList) {
			if (Objects.equals(
					patch.getStatus(), PatchStatus.INSTALLABLE) &&
				Objects.equals("hotfix", patch.getType())) {

				actualPatchList.add(patch);
			}
		}

		// The summary is printed only when exactly one hotfix in the patch list is INSTALLABLE.
		if (actualPatchList.size() != 1) {
			return;
		}

		Patch hotfix = actualPatchList.get(0);

		String buildName = hotfix.getBuildName();

		// The build name is split on commas and reversed in place, so the last entry starting with
		// "portal" is found first; every other entry counts as an additional fix. Example:
		// "portal-10,lps-1,lps-2" gives portal-10 with 2 additional fixes.
		List<String> buildNameAsList = Arrays.asList(buildName.split(","));

		if (buildNameAsList.isEmpty()) {
			return;
		}

		Collections.reverse(buildNameAsList);

		Stream<String> stream = buildNameAsList.stream();

		String portalFixpack = "";

		try {
			// get() throws NoSuchElementException when no entry starts with "portal", and the
			// method then prints nothing.
			portalFixpack = stream.filter(
				fix -> fix.startsWith("portal")
			).findFirst(
			).get(
			);
		}
		catch (NoSuchElementException nsee) {
			return;
		}

		StringBundler sb = new StringBundler(7);

		sb.append("The ");
		sb.append(hotfix.getName());
		sb.append(" patch has the ");
		sb.append(portalFixpack);
		sb.append(" fix pack included and ");
		sb.append(buildNameAsList.size() - 1);
		sb.append(" additional fix(es).");

		OutputUtil.println();
		_log.info(sb.toString());
	}

	protected void printProductVersion() {
	}

	protected void printWarningMessages() {
		// Prints a warning for each installable patch that carries a status message.
		for (Patch patch :installablePatches) {
			if (!StringUtil.isNull(patch.getStatusMessage())) {
				_log.warn("");
				_log.warn("WARNING: " +
						  patch.getId() +
						  patch.getStatusMessage());
			}
		}
	}

	protected void productInfoFooter() {
		// The footer shows the tool version, the current time in ISO form and the host from the
		// hardware metadata; a missing core count is shown through nullToNA.
		PatchingToolProduct ptProduct = ctx.getPatchingToolProduct();

		_log.info("  * patching-tool version: " + ptProduct.getDisplayName());
		_log.info("  * time: " + DateFormatter.getCurrentTimeAsISO());

		HardwareInfo hardwareInfo = new HardwareInfo();

		Map<String, String> hardwareMetadata =
			hardwareInfo.getHardwareMetadata();

		String cpuCoreCount = hardwareMetadata.get("cpu.total.cores");
		String hostname = hardwareMetadata.get("hostname");

		_log.info("  * host: " + hostname + " (" +
				StringUtil.nullToNA(cpuCoreCount) + " cores)");
	}

	protected void productInfoHeader() {
		_log.info("Product information: ");

		// A null build number stops the report with a CommandException before any build line is
		// printed.
		if (liferayProduct.getBuildNumber() == null) {
			throw new CommandException(
				"Problem with the build number: " +
					liferayProduct.getBuildNumber());
		}

		_log.info("  * build number: " + liferayProduct.getBuildNumber());
	}

	protected Context ctx;
	protected boolean cacheUpdated;

	protected LiferayProduct liferayProduct;
	/**
	 * These fields are set by init and read by the print steps; listAvailablePatches also changes
	 * the status and message of patches in availablePatches.
	 */
	protected Set<Patch> patchList;
	protected Set<Patch> availablePatches;
	protected List<String> installedPatches;
	protected Set<Patch> installablePatches;

	protected PatchService patchService = ServiceRegistry.getPatchService();
	protected PatchProvider provider = new PatchProvider();

	/**
	 * The downgrade notice and help link are printed only when the info XML is cached and
	 * getDowngradeWarningFixes returns a non-empty set for these regressions and its warnings.
	 */
	private void _printDowngradeWarning(List<String> regressions)
		throws Exception {

		if (!cacheUpdated) {
			return;
		}

		PatchingInfo patchingInfo = ctx.getPatchingInfo();

		List<String> allWarnings = patchingInfo.getDowngradeWarnings();

		Set<String> validWarnings = patchService.getDowngradeWarningFixes(
			regressions, allWarnings);

		if (validWarnings.isEmpty()) {
			return;
		}

		// getHelpLink returns null when no help-link has this id, and that value is logged as it
		// is.
		String helpLink = patchingInfo.getHelpLink("downgrade-warning");

		OutputUtil.println();
		OutputUtil.printFile("output/downgrade-warning.output");
		_log.warn(helpLink);
		_log.debug("Downgrade warning fixes: " + String.join(", ",
				validWarnings));
	}

	private static Logger _log = LogManager.getLogger(
		AbstractDXPInfo.class);

}
