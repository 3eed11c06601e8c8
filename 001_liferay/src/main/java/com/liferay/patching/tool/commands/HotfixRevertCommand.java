/*
 * Reverts the installed hotfix found among the product's installed patches by asking the patching
 * service to go back to the fix pack. The base class handles the product checks and any temp
 * backup.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.patching.tool.service.PatchingService;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.tools.patching.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HotfixRevertCommand extends BaseRevertCommand {

    public void doRevert() throws Exception {
        LiferayProduct product = ctx.getLiferayProduct();

        String installedHotfix =
                productVerifierService.getInstalledHotfix(
                        product.getInstalledPatches());

        // If no hotfix is found there is nothing to do, and returning normally lets the revert
        // finish without error.
        if (StringUtil.isNull(installedHotfix)) {
            _log.info("There is no hotfix installed!");

            return;
        }

        PatchingService patchingService =
                ServiceRegistry.getPatchingService();

        _log.info("Removing " + installedHotfix);

        patchingService.revertToFixPack(ctx, installedHotfix);

        _log.info("Removing " + installedHotfix + " complete!");

    }

    private static Logger _log =
            LogManager.getLogger(HotfixRevertCommand.class);
}
