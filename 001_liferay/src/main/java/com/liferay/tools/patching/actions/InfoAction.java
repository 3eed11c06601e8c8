/*
 * Prints a report on the product, its plugins and the patches found in the configured patches
 * folder, and changes nothing on disk. run first refreshes the local cache, which sets the static
 * _cacheUpdated flag. It then loads the product and verifies the available patches. The private
 * print methods run in a fixed order: product information, patch-level status, the per-patch list
 * and hotfix summary, then warnings for lost fixes, incompatible patches and overridden patches.
 * The service pack figures in the product section depend on _updateCache having run first in the
 * same call.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.FakePatch;
import com.liferay.tools.patching.OSUtil;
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
import com.liferay.tools.patching.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This command outputs various useful information about
 * the product and installed, installable and available patches.
 * This action does not use the {@link CheckServerIsDownAction}.
 */
public class InfoAction implements PatchingAction {

    public int run(Command command) throws Exception {
        Configuration.failIfNotConfigured();
        OSUtil.setForceWriteCheck(false);

        // This must come before _printProductInformation, because _printServicePackInformation
        // only computes service pack versions when this call left _cacheUpdated true.
        _updateCache();

        _log.info("Loading product and patch information...");
        final Product product = ProductUtil.getProduct();
        final Plugin[] plugins = product.listPlugins();

        // Every patch in the patches folder for this product is listed here, not just the
        // installable ones, so the later sections can report every status.
        final Patch[] patches = PatchUtil.getPatchList(
            PatchUtil.getAvailablePatches(
                Configuration.getPatchesFolder(), product),
            null);
        PatchUtil.verifyPatches(patches);

        _log.info("Product information:");
        _printProductInformation(product, plugins, patches);

        // The installed list is printed before the empty check below. An empty patches folder
        // still produces the product section and the installed patches before the method returns
        // 0.
        final String[] installedPatches = product.getInstalledPatches();
        _printPatchLevelStatus(patches, installedPatches);

        if (patches.length == 0) {
            _log.info(
                "There is no patch to collect info about. " +
                "Please check your 'patches' folder.");
            return 0;
        }

        _log.info("Detailed patch list: ");
        _listAvailablePatches(patches, installedPatches);
        _printPatchDetails(product, patches);

        // The three warning sections come last, and each prints nothing when it has nothing to
        // report.
        _printNotFixedIssues(product.getFixedIssues(), patches);
        _printIncompatiblePatches(patches);
        _printOverriddenPatches(patches);

        return 0;
    }

    /**
     * Writes one line per patch in the form "  [" + installed mark + short state + "] " + manifest
     * id + " :: " + install state + "; " + outcome, optionally followed by the ticket, the build
     * target and a warning line. Service packs and wrong-version patches are skipped here; the
     * wrong-version ones are reported by _printIncompatiblePatches instead.
     */
    private void _listAvailablePatches(
        Patch[] patches, String[] installedPatches) {

        for (Patch patch : patches) {
            // Status 1: incompatible
            if (patch.isServicePack() ||
                patch.getStatus() == PatcherConstants.STATE_WRONG_VERSION) {

                continue;
            }

            final boolean isInstalled =
                PatchUtil.isPatchInstalled(patch, installedPatches);

            final StringBuilder sb = new StringBuilder(20);

            sb.append("  [");

            // A space stands in for the star, so the bracketed state lines up whether or not the
            // patch is installed.
            if (isInstalled) {
                sb.append("*");
            } else {
                sb.append(" ");
            }

            sb.append(PatcherConstants.getStateShortName(patch.getStatus()));
            sb.append("] ");
            sb.append(patch.getManifestId());

            sb.append(" :: ");

            if (isInstalled) {
                sb.append("Installed; ");
            } else {
                sb.append("Currently not installed; ");
            }

            // Status 0: installable
            switch (patch.getStatus()) {
                // Only installable patches get "Will be installed."; every other status prints its
                // own status message as the reason.
                case PatcherConstants.STATE_INSTALLABLE:
                    sb.append("Will be installed.");

                    break;
                default:
                    sb.append(
                        "Won't be installed: " + patch.getStatusMessage());
            }

            // Each optional field is appended only when StringUtil.isNull rejects it, so a missing
            // ticket or build target adds no empty " :: " separator.
            if (!StringUtil.isNull(patch.getCustomerTicket())) {
                sb.append(" :: ");
                sb.append(patch.getCustomerTicket());
            }

            if (!StringUtil.isNull(patch.getBuiltFor())) {
                sb.append(" :: ");
                sb.append("Built for ");
                sb.append(patch.getBuiltFor());
            }

            // An installable patch can still carry a status message. It is then shown as a
            // separate indented WARNING line under the patch line rather than inline.
            if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
                if (!StringUtil.isNull(patch.getStatusMessage())) {
                    sb.append("\n");
                    sb.append("  * ");
                    sb.append("WARNING: ");
                    sb.append(patch.getManifestId());
                    sb.append(patch.getStatusMessage());
                }
            }

            _log.info(sb.toString());
        }
    }

    private void _printIncompatiblePatches(Patch[] patches) {
        // A set is used so that a patch id appearing more than once is printed only once. HashSet
        // gives no order, so the ids may print in any order.
        final Set<String> incompatiblePatches = new HashSet<String>();
        for (Patch patch : patches) {
            if (patch.getStatus() == PatcherConstants.STATE_WRONG_VERSION) {
                incompatiblePatches.add(patch.getId());
            }
        }

        if (incompatiblePatches.size() > 0) {
            OutputUtil.println();

            _log.info(
                "Patches which are incompatible with with current " +
                "product version: ");

            _log.info(
                StringUtil.merge(incompatiblePatches.toArray(), ", "));
        }
    }

    /**
     * Lists the issue keys that PatchUtil.getRegressions derives from the product's fixed issues
     * and the available patches, under a warning. It then prints the explanatory text file, which
     * can throw IOException out of run.
     */
    private void _printNotFixedIssues(String[] fixedIssues, Patch[] patches)
        throws IOException {

        String[] regressions = PatchUtil.getRegressions(fixedIssues, patches);
        if (regressions.length != 0){

            OutputUtil.println();

            _log.warn(
                "WARNING: some of the currently installed fixes are not " +
                "available:");

            for (String issueKey : regressions){
                _log.info("  * " + issueKey);
            }

            OutputUtil.println();

            OutputUtil.printFile(
                "content/less-fix-info.txt");
        }
    }

    private void _printOverriddenPatches(Patch[] patches) {
        // Status 9: overridden
        Set<Patch> overriddenPatches =
            PatchUtil.getPatchesByStatus(
                patches, PatcherConstants.STATE_OVERRIDDEN);

        if (overriddenPatches.size() > 0) {
            OutputUtil.println();

            // The wording follows the count, so one overridden patch reads "patch was" and two or
            // more read "patches were".
            String patchWas = "patches were";
            if (overriddenPatches.size() == 1) {
                patchWas = "patch was";
            }

            _log.warn(
                "WARNING: the following " + patchWas + " overridden by " +
                "another one: " + StringUtil.merge(
                    PatchUtil.patchSetToArray(overriddenPatches), ", "));
            _log.warn(
                "Please contact your support representative if you " +
                "would like to resolve the conflict.");
        }
    }

    /**
     * Prints a one-line hotfix summary, but only for product version "6.2.10" with exactly one
     * installable patch whose component is "hotfix" and whose baseline names service pack 10 or
     * later. Any check that fails returns silently without printing anything.
     */
    private void _printPatchDetails(Product product, Patch[] patches) {
        if (!"6.2.10".equals(product.getVersion())) {
            return;
        }

        final List<Patch> patchList = new ArrayList<>();
        for (Patch patch : patches) {
            if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE &&
                "hotfix".equals(patch.getComponent())) {
                patchList.add(patch);
            }
        }

        // Zero hotfixes, or more than one, leaves no single patch to describe, so no summary is
        // printed.
        if (patchList.size() != 1) {
            return;
        }

        final Patch hotfix = patchList.get(0);
        final String baseline = hotfix.getBaseline();
        if (baseline.indexOf("6210-sp") == -1) {
            return;
        }

        // The number is read from just after "6210-sp", so a baseline of "6210-sp12" gives 12. A
        // non-numeric suffix or one above 127 makes Byte.valueOf throw NumberFormatException.
        final byte spVersion =
            Byte.valueOf(baseline.substring(
                baseline.indexOf("6210-sp") + "6210-sp".length()));
        // Baselines "6210-sp1" through "6210-sp9" stop here, while "6210-sp10" and higher
        // continue.
        if (spVersion < 10) {
            return;
        }

        final String[] buildName = hotfix.getBuildName();
        if (buildName.length == 0) {
            return;
        }

        String portalFixpack = null;
        // The scan runs from the end, so the last entry starting with "portal" is chosen. For
        // example, the build names ["a", "portal-45", "b"] give "portal-45" and report 2
        // additional fixes, because the count is the total length minus one.
        for (int i = (buildName.length - 1); i >= 0; i--) {
            if (buildName[i].startsWith("portal")) {
                portalFixpack = buildName[i];
                break;
            }
        }

        if (portalFixpack == null) {
            return;
        }

        final StringBuilder sb = new StringBuilder(7);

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

    private void _printPatchLevelStatus(
        Patch[] patches, String[] installedPatches) {

        // With nothing installed, the installed line still prints, with "-" in place of an empty
        // list.
        if (installedPatches.length > 0) {
            _log.info(
                "Currently installed patches: " +
                StringUtil.merge(installedPatches, ", "));
        } else {
            _log.info("Currently installed patches: -");
        }

        // The available list and its blank separator line only appear when the folder holds at
        // least one patch.
        if (patches.length > 0) {
            OutputUtil.println();
            _log.info("Available patches: " + StringUtil.merge(patches, ", "));
        }

        _log.info("");
    }

    private void _printProductInformation(
        Product product, Plugin[] plugins, Patch[] patches) {

        // A missing product type or build number stops the whole report with a
        // NullPointerException before that line is printed.
        if (product.getProductType() == null) {
            throw new NullPointerException(
                "Problem with the product type: " + product.getProductType());
        }

        _log.info("  * installation type: " + product.getProductType());

        if (product.getBuildNumber() == null){
            throw new NullPointerException(
                "Problem with the build number: " + product.getBuildNumber());
        }

        _log.info("  * build number: " + product.getBuildNumber());
        _printServicePackInformation(product, patches);
        _log.info(
            "  * patching-tool version: " +
            PatchUtil.getPatchingToolVersionDisplayName());
        _log.info("  * time: " + TimeUtil.getCurrentTimeAsISO());

        // With no plugins, a fixed message is printed instead of an empty list.
        if (plugins.length > 0) {
            _log.info("  * plugins: " + StringUtil.merge(plugins, ", "));
        } else {
            _log.info("  * plugins: no plugins detected");
        }

        _log.info("");
    }

    private void _printServicePackInformation(
        Product product, Patch[] patches) {

        // Both values start at 0 and stay 0, which prints "Not available", when the cache was not
        // updated or when either computation throws.
        int availableSP = 0;
        int installableSP = 0;

        if (_cacheUpdated) {

            try {
                // The available version is computed from a single FakePatch built from the
                // product's fixed issues joined with commas. The installable version is computed
                // from the real patches, so the two can differ.
                availableSP = PatchUtil.getServicePackVersion(
                    new Patch[] {
                        new FakePatch(
                            StringUtil.merge(product.getFixedIssues(), ","))
                    }, product);

                installableSP = PatchUtil.getServicePackVersion(
                    patches, product);
            } catch (Exception e) {
                // A failure here is logged only at debug level and does not stop the report.
                _log.debug(
                    "Cannot determine service pack version: " + e.getMessage(),
                    e);
            }
        }

        _log.info("  * service pack version:");

        _log.info(
            "    - available SP version: " + (
                availableSP > 0 ? availableSP : "Not available"));
        _log.info(
            "    - installable SP version: " + (
                installableSP > 0 ? installableSP : "Not available"));
    }

    private void _updateCache() {
        // The returned instance is discarded; the call runs before the static proxy queries below.
        ProxyManager.getInstance();

        if (ProxyManager.isHTTPsProxySpecified()) {
            _log.debug("HTTPS proxy is used for the connections");
        }

        if (ProxyManager.isSOCKSProxySpecified()){
            _log.debug("SOCKS proxy is used for the connections");
        }

        // The HTTP proxy message appears only when neither an HTTPS nor a SOCKS proxy is
        // specified.
        if (!ProxyManager.isHTTPsProxySpecified() &&
            !ProxyManager.isSOCKSProxySpecified() &&
            ProxyManager.isHTTPProxySpecified()) {

            _log.debug("HTTP proxy is used for the connections");
        }

        // The property defaults to true. When it is false, no update is attempted, no warning is
        // printed and _cacheUpdated is left untouched.
        if (Configuration.getBooleanProperty("update.cache", true)) {
            try {
                _cacheUpdated = FileUtil.updateCacheFolder();
            } catch (Exception e) {
                _log.info("Cache cannot be updated: " + e.getMessage());
                _log.debug(e, e);
            }

            // This branch covers both an update that returned false and one that threw before the
            // assignment.
            if (!_cacheUpdated) {
                _log.info(
                    "You can turn off the cache update from remote server by " +
                    "setting the 'update.cache' property to 'false' in the " +
                    "Patching Tool configuration");

                _log.warn("Some information will not be available");
            }
        }
    }

    private static Logger _log = Logger.getLogger(InfoAction.class);
    /**
     * This flag is static and written only by _updateCache. _printServicePackInformation reads it
     * later in the same run.
     */
    private static boolean _cacheUpdated;
}
