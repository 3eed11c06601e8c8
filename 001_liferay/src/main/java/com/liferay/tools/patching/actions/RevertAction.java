/*
 * Removes every installed patch as the runIfServerIsDown override of CheckServerIsDownAction. A
 * first argument of "--force" adds a forced revert that runs even if the normal revert fails. For
 * binary products, it snapshots the servlet filters and afterwards updates plugin utilities with
 * the dependencies captured before the revert. It then warns when the filters changed and records
 * an empty patch level in the history file.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.PluginDependencyUtil;
import com.liferay.tools.patching.util.ProductUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This command reverts the installed patches to the original state.
 * Servers should be shut down running this command.
 */
public class RevertAction extends CheckServerIsDownAction {

    @Override
    public int runIfServerIsDown(Command command) throws Exception {
        String[] arguments = command.getParameters();

        final Product product = ProductUtil.getProduct();

        // Getting the plugin dependencies before the reverting patches.
        final PluginDependency[] pluginDependencies =
            PluginDependencyUtil.load(product);

        boolean binaryProduct = false;
        Map<String, String> filterHashMapBefore = new HashMap<String, String>();
        if ("binary".equals(product.getProductType())) {
            binaryProduct = true;
            filterHashMapBefore =
                PluginDependencyUtil.getServletFiltersHashMap(
                    (BinaryProduct) product);
        }

        // Only the first argument is examined, and any other arguments are ignored.
        if ((arguments.length >= 1) && "--force".equals(arguments[0])) {
            _log.info("Overwriting portal files with the original ones.");
            try {
                product.revertPatches();
            } catch (Exception e) {
                _log.warn(
                    "There was a problem during normal revert: " +
                    e.getMessage() +
                    ".");
                _log.warn("Continuing with the forced rollback.");
                _log.debug(e);
            }
            product.forcedRevert();
        } else {
            // Without "--force", an exception from the revert propagates out of the method before
            // any filter comparison or history update.
            product.revertPatches();
        }

        Map<String, String> filterHashMapAfter =
            new HashMap<String, String>();
        if (binaryProduct) {
            ((BinaryProduct)product).updateUtils(pluginDependencies);
            filterHashMapAfter =
                PluginDependencyUtil.getServletFiltersHashMap(
                    (BinaryProduct) product);
        }

        if (!PluginDependencyUtil.isFilterHashMapUnchanged(
            filterHashMapBefore, filterHashMapAfter)) {

            _log.warn(
                "Servlet filters have been updated." +
                " The plugins need to be re-deployed on the server" +
                " in order for the changes to take effect.");
        }

        // Null stands in for the patch list, since nothing remains installed after a successful
        // revert.
        PatchUtil.logPatchLevel(null, product.getPatchHistoryFilePath());
        _log.info(
            "Revert has been executed successfully." +
            " There is no patch installed on the system.");

        return 0;
    }

    private static Logger _log = Logger.getLogger(RevertAction.class);
}
