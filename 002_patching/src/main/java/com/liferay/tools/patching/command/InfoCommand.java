/*
 * Prints a product and patch report: proxy use, an optional refresh of cached tool data from the
 * remote server, product details, and installed and available patches with one status line each.
 * execute loads the configuration and the validated patches once, then passes the same FixPack
 * array to the print helpers in a fixed order. printServicePackVersion reads the static
 * cacheUpdated flag that execute sets. The method returns 0 after a full report, and also early
 * when the patches folder yields no patches.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.FixListPatch;
import com.liferay.tools.patching.FixPack;
import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.ProxySettings;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.constants.CliConstants;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.engine.ModuleInfo;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.file.DateUtil;
import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.file.PatchResolver;
import com.liferay.tools.patching.file.ProgressPrinter;
import com.liferay.tools.patching.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class InfoCommand
    implements Command {

    private static Logger log = Logger.getLogger(InfoCommand.class);
    /**
     * Set by execute from updatePatchingToolInfo and read by printServicePackVersion; it starts
     * false and stays unchanged when update.cache is false or the update throws.
     */
    private static boolean cacheUpdated = false;

    public InfoCommand() {

    }

    @SneakyThrows
    @Override
    public final int execute(final com.liferay.tools.patching.Command opts) {
        PatchingConfig.ensureLoaded();
        ProxySettings.getInstance();
        if (ProxySettings.hasHttpsProxy()) {
            log.debug("HTTPS proxy is used for the connections");
        }
        if (ProxySettings.hasSocksProxy()) {
            log.debug("SOCKS proxy is used for the connections");
        }
        // The HTTP proxy is reported only when neither an HTTPS nor a SOCKS proxy is set.
        if (!ProxySettings.hasHttpsProxy() && !ProxySettings.hasSocksProxy() && ProxySettings.hasHttpProxy()) {
            log.debug("HTTP proxy is used for the connections");
        }
        // update.cache is treated as true unless the property says otherwise.
        final boolean updateCache = PatchingConfig.getBoolean("update.cache", true);
        if (updateCache) {
            try {
                cacheUpdated = FileUtil.updatePatchingToolInfo();
            }
            catch (Exception e) {
                log.info("Cache cannot be updated: " + e.getMessage());
                log.debug(e, e);
            }
            if (!cacheUpdated) {
                log.info("You can turn off the cache update from remote server by setting the 'update.cache' property to 'false' in the Patching Tool configuration");
                log.warn("Some information will not be available");
            }
        }
        log.info("Loading product and patch information...");
        final PatchConfig config = PatchUtils.getConfig();
        final ModuleInfo[] plugins = config.discoverPlugins();
        final FixPack[] patches;
        // patches holds the validated array for the patches folder; it is passed to installPatches
        // and then used by every report below.
        PatchResolver.installPatches(patches = PatchResolver.validatePatches(PatchResolver.loadPatchDirectory(PatchingConfig.getPatchesFolderPath(), config)));
        log.info("Product information:");
        log.info("  * installation type: " + config.getType());
        // A missing build number stops the report here with a NullPointerException whose message
        // ends in null.
        if (config.getBuildNumber() == null) {
            throw new NullPointerException("Problem with the build number: " + config.getBuildNumber());
        }
        log.info("  * build number: " + config.getBuildNumber());
        printServicePackVersion(config, patches);
        log.info("  * patching-tool version: " + PatchResolver.getToolVersionName());
        log.info("  * time: " + DateUtil.formatCurrentTime());
        if (plugins.length > 0) {
            log.info("  * plugins: " + StringUtil.merge(plugins, ", "));
        }
        else {
            log.info("  * plugins: no plugins detected");
        }
        log.info("");
        final String[] installed = config.getInstalledPatches();
        if (installed.length > 0) {
            log.info("Currently installed patches: " + StringUtil.merge(installed, ", "));
        }
        else {
            log.info("Currently installed patches: -");
        }
        if (patches.length > 0) {
            ProgressPrinter.newLine();
            log.info("Available patches: " + StringUtil.merge(patches, ", "));
        }
        log.info("");
        // With no patches, the product section and installed list have still been printed before
        // this early return of 0.
        if(patches.length == 0){
        	log.info("There is no patch to collect info about. Please check your 'patches' folder.");
        	return 0;
        }
        log.info("Detailed patch list: ");
        // The reports run in this order: per-patch lines, the 6.2.10 hotfix notice, missing fixes,
        // incompatible patches, and finally overridden patches.
        printPatchDetails(patches, installed);
        warnAboutHotfixPack(config, patches);
        printMissingFixes(config.getFixedIssues(), patches);
        printIncompatiblePatches(patches);
        final Set overridden = PatchResolver.selectByStatus(patches, PatcherConstants.STATE_OVERRIDDEN);
        if (overridden.size() > 0) {
            ProgressPrinter.newLine();
            // One overridden patch gives 'patch was'; two or more give 'patches were'.
            final String patchWord = (overridden.size() == 1) ? "patch was" : "patches were";
            log.warn("WARNING: the following " + patchWord + " overridden by another one: " + StringUtil.merge(PatchResolver.toPatchArray(overridden), ", "));
            log.warn("Please contact your support representative if you would like to resolve the conflict.");
        }
        return 0;
    }

    /**
     * Prints one line per patch except status 1, which printIncompatiblePatches lists instead.
     * Example: an installed status-0 patch gives "  [*<symbol>] <id> :: Installed; Will be
     * installed.".
     */
    private static void printPatchDetails(final FixPack[] patches, final String[] installed) {
        for (final FixPack patch : patches) {
            if (patch.getStatus() == PatcherConstants.STATE_WRONG_VERSION) {
                continue;
            }
            // A patch counts as installed when matchesAnyName finds it among the names from
            // getInstalledPatches.
            final boolean installedPatch = PatchResolver.matchesAnyName(patch, installed);
            final StringBuilder builder = new StringBuilder(20);
            builder.append("  [");
            // The first bracket character is '*' for an installed patch and a space otherwise,
            // followed by the status symbol.
            if (installedPatch) {
                builder.append("*");
            }
            else {
                builder.append(" ");
            }
            builder.append(CliConstants.getStatusSymbol(patch.getStatus()));
            builder.append("] ");
            builder.append(patch.getId());
            builder.append(" :: ");
            if (installedPatch) {
                builder.append("Installed; ");
            }
            else {
                builder.append("Currently not installed; ");
            }
            switch (patch.getStatus()) {
              case PatcherConstants.STATE_INSTALLABLE:
                builder.append("Will be installed.");
                break;
              // Every status other than 0 reaches this branch, since status 1 was skipped above,
              // and the line then shows the patch's status message.
              default:
                builder.append("Won't be installed: " + patch.getStatusMessage());
            }
            if (!StringUtil.isNull(patch.getCustomerTicket())) {
                builder.append(" :: ");
                builder.append(patch.getCustomerTicket());
            }
            if (!StringUtil.isNull(patch.getBuiltFor())) {
                builder.append(" :: ");
                builder.append("Built for ");
                builder.append(patch.getBuiltFor());
            }
            // The warning line only appears for status-0 patches that have a status message.
            if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE && !StringUtil.isNull(patch.getStatusMessage())) {
                builder.append("\n");
                builder.append("  * ");
                builder.append("WARNING: ");
                builder.append(patch.getId());
                builder.append(patch.getStatusMessage());
            }
            log.info(builder.toString());
        }
    }

    /**
     * Collects the full names of status-1 patches; the HashSet drops duplicates and has no fixed
     * order.
     */
    private static void printIncompatiblePatches(final FixPack[] patches) {
        final Set otherVersionPatches = new HashSet<String>();
        for (final FixPack fixPack : patches) {
            if (fixPack.getStatus() == PatcherConstants.STATE_WRONG_VERSION) {
                otherVersionPatches.add(fixPack.getFullName());
            }
        }
        if (otherVersionPatches.size() > 0) {
            ProgressPrinter.newLine();
            log.info("Patches which are incompatible with with current product version: ");
            log.info(StringUtil.merge(otherVersionPatches.toArray(), ", "));
        }
    }

        /**
         * Logs a warning plus one bullet per issue that subtractFixedIssues returns for the
         * installed fixed issues and the available patches, then prints the less-fix-info
         * resource. Nothing is printed when that result is empty.
         */
        private static void printMissingFixes(final String[] fixedIssues, final FixPack[] patches) {
            final String[] absent;
            if ((absent = PatchResolver.subtractFixedIssues(fixedIssues, patches)).length != 0) {
                ProgressPrinter.newLine();
                log.warn("WARNING: some of the currently installed fixes are not available:");
                for (final String fix : absent) {
                    log.info("  * " + fix);
                }
                ProgressPrinter.newLine();
                ProgressPrinter.printMessage("content/less-fix-info.txt");
            }
        }

        /**
         * Only reports for portal 6.2.10 with exactly one status-0 "hotfix" patch whose baseline
         * contains "6210-sp".
         */
        private static void warnAboutHotfixPack(final PatchConfig config, final FixPack[] patches) {
            if (!"6.2.10".equals(config.getPortalVersion())) {
                return;
            }
            final List hotfixPacks = new ArrayList<FixPack>();
            for (final FixPack fixPack : patches) {
              if (fixPack.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
                if ("hotfix".equals(fixPack.getComponent())) {
                  hotfixPacks.add(fixPack);
                }
              }
            }
            // Zero, or more than one, installable hotfix patch produces no notice.
            if (hotfixPacks.size() != 1) {
                return;
            }
            final FixPack hotfix = (FixPack) hotfixPacks.get(0);
            final String baseline = hotfix.getBaseline();
            if (baseline.indexOf("6210-sp") == -1) {
                return;
            }
            // 7 is the length of "6210-sp", so the text after it, e.g. in "6210-sp12",
            // gives 12. The suffix must parse as a byte, so at most 127.
            final int pos = baseline.indexOf("6210-sp") + 7;
            final byte level = Byte.valueOf(baseline.substring(pos));
                // Baselines below sp10 produce no notice, so 6210-sp9 stops here.
                if (level < 10) {
                    return;
                }
                final String[] buildNames = hotfix.getBuildNames();
                if (buildNames.length == 0) {
                    return;
                }
                String bundledFixPackName = null;
                // Scans from the end, so the last build name starting with 'portal' is taken as
                // the bundled fix pack.
                for (int i = buildNames.length - 1; i >= 0; i--) {
                    if (buildNames[i].startsWith("portal")) {
                        bundledFixPackName = buildNames[i];
                        break;
                    }
                }
                if (bundledFixPackName == null) {
                    return;
                }
                final StringBuilder builder = new StringBuilder(7);
                builder.append("The ");
                builder.append(hotfix.getName());
                builder.append(" patch has the ");
                builder.append(bundledFixPackName);
                builder.append(" fix pack included and ");
                // Counts every other build name as an additional fix, so three build names give '2
                // additional fix(es)'.
                builder.append(buildNames.length - 1);
                builder.append(" additional fix(es).");
                ProgressPrinter.newLine();
                log.info(builder.toString());
        }

    /**
     * Service pack versions are computed only when cacheUpdated is true. Otherwise, or when the
     * lookup throws, both stay 0 and print as 'Not available'.
     */
    private static void printServicePackVersion(final PatchConfig config, final FixPack[] patches) {
        int availSpVersion = 0;
        int spVersion = 0;
        if (cacheUpdated) {
            try {
                final String[] fixedIssues = config.getFixedIssues();
                // The installed fixed issues are merged into one comma-separated string (A and B
                // give 'A,B') and wrapped as a single FixListPatch, so findLatestServicePack
                // receives them as a one-element patch array.
                final FixPack[] installedFixPackArrays = new FixPack[] { new FixListPatch(StringUtil.merge(fixedIssues, ",")) };
                availSpVersion = PatchResolver.findLatestServicePack(installedFixPackArrays, config);
                spVersion = PatchResolver.findLatestServicePack(patches, config);
            }
            catch (Exception e) {
                // A failure leaves both versions at 0, and the lines below then print 'Not
                // available'.
                log.debug("Cannot determine service pack version: " + e.getMessage(), e);
            }
        }
        log.info("  * service pack version:");
        // Only values above 0 print as numbers.
        log.info("    - available SP version: " + ((availSpVersion > 0) ? Integer.valueOf(availSpVersion) : "Not available"));
        log.info("    - installable SP version: " + ((spVersion > 0) ? Integer.valueOf(spVersion) : "Not available"));
    }
}
