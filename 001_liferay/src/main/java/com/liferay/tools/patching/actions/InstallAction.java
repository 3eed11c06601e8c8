/*
 * Installs the patches from the configured patches folder as the runIfServerIsDown override of
 * CheckServerIsDownAction. It accepts only an optional "-force" argument. Without that argument,
 * it skips work when the installed set already matches the installable patches, and it refuses to
 * proceed when the new set would lose fixes. The install itself reverts every patch and then
 * installs the whole installable set. For binary products, it refreshes plugin utilities and
 * compares servlet filters before and after. Finally, it records the resulting patch level in the
 * patch history file.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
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
 * This command installs the patches found in the configured patches
 * folder. The system verifies the patches before the installing process
 * and ensures that it can install the patches on the current product.
 * Servers should be shut down running this command.
 */
public class InstallAction extends CheckServerIsDownAction {

    @Override
    public int runIfServerIsDown(Command command) throws Exception {
        String[] arguments = command.getParameters();

        final Product product = ProductUtil.getProduct();
        boolean force = false;
        // The only accepted argument is "-force" in first position. For example, ["-force"] sets
        // force and leaves no arguments, while ["x"] or ["-force", "x"] leave an argument behind
        // and return 1.
        if (arguments.length > 0) {
            if (arguments[0].equals("-force")) {
                force = true;
                final String[] newArguments = new String[arguments.length - 1];
                System.arraycopy(arguments, 1, newArguments, 0, arguments.length - 1);
                arguments = newArguments;
            }
            if (arguments.length > 0) {
                _log.error("Inadequate argument(s) for the install command.");
                _log.info("Please run 'help install' command for the usage.");
                return 1;
            }
        }

        final Patch[] patches = PatchUtil.getInstallablePatches(
            PatchUtil.getPatchList(
                PatchUtil.getAvailablePatches(
                    Configuration.getPatchesFolder(), product),
                null));

        PatchUtil.verifyPatches(patches);

        if (!force) {
            final String[] installed = product.getInstalledPatches();

            // The installed ids are sorted because Arrays.binarySearch below requires a sorted
            // array.
            Arrays.sort(installed);

            boolean runInstall = false;

            // The system counts as up to date only when the counts match and every installable
            // patch id is already installed. For example, installed [a, b] against patches [b, c]
            // has equal counts, but c is not found, so the install runs.
            if (patches.length == installed.length) {
                for (Patch patch : patches) {
                    if (Arrays.binarySearch(
                        installed, patch.getId()) < 0) {

                        runInstall = true;
                        break;
                    }
                }
            } else {
                runInstall = true;
            }

            if (!runInstall) {
                if (installed.length == 0) {
                    _log.info("There's no patch available for install.");
                } else {
                    _log.info(
                        "The system already has the available patches installed (" +
                        StringUtil.merge(installed, ", ") + ").");
                }
                return 0;
            }

            // Even when the patch set has changed, the install stops with 1 if the new patches
            // would drop fixes the product already has. Both this check and the one above are
            // bypassed by "-force".
            final String[] regressions =
                PatchUtil.getRegressions(product.getFixedIssues(), patches);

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

        // An empty patch list is still installed: the revert below then leaves the product in its
        // default state.
        if (patches.length == 0) {
            _log.info(
                "0 patch is available, the product is being reverted to the " +
                "default state...");
        } else if (patches.length == 1) {
            _log.info(
                "One patch is ready to be installed. Applying " +
                patches[0].getName() + "...");
        } else {
            _log.info(
                patches.length + " patches are being installed...");
        }

        // Getting the servlet filters before the install.
        boolean binaryProduct = false;
        // The filters are captured before the revert so they can be compared with the state after
        // the install. For non-binary products, both maps stay empty.
        Map<String, String> filterHashMapBefore = new HashMap<String, String>();
        if ("binary".equals(product.getProductType())) {
            binaryProduct = true;
            filterHashMapBefore =
                PluginDependencyUtil.getServletFiltersHashMap(
                    (BinaryProduct) product);
        }

        // Every existing patch is reverted first, so the install starts from the unpatched product
        // and the result is exactly the installable set.
        product.revertPatches();

        if (_log.isDebugEnabled()) {
            _log.debug("Reverting done, installing patches.");
        }

        product.installPatches(patches);

        Map<String, String> filterHashMapAfter = new HashMap<String, String>();

        if (binaryProduct) {
            // The plugin dependencies are loaded after the install, so the utilities are updated
            // against the newly patched product.
            final PluginDependency[] pluginDependencies =
                PluginDependencyUtil.load(product);

            ((BinaryProduct)product).updateUtils(pluginDependencies);

            filterHashMapAfter =
                PluginDependencyUtil.getServletFiltersHashMap(
                    (BinaryProduct) product);
        }

        if (!PluginDependencyUtil.isFilterHashMapUnchanged(
            filterHashMapBefore, filterHashMapAfter)) {

            _log.warn(
                "Servlet filters have been updated. Plugins should be " +
                "redeployed on the server to become compatible with this " +
                "patch level.");
        }

        // The history file receives the installed set; the same call in RevertAction is given null
        // instead.
        PatchUtil.logPatchLevel(patches, product.getPatchHistoryFilePath());

        if (patches.length == 0) {
            _log.info("The product is successfully reverted to default state.");
        } else if (patches.length == 1) {
            _log.info(
                "The installation was successful. One patch is installed " +
                "on the system.");
        } else {
            _log.info(
                "The installation was successful. " + patches.length +
                " patches are installed on the system.");
        }

        return 0;
    }

    private static Logger _log = Logger.getLogger(InstallAction.class);
}
