/*
 * Reverts the installed patches by asking the patching service to return the installation to GA1,
 * after reading the installed patch list from the context's Liferay product.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.patching.tool.service.PatchingService;
import com.liferay.patching.tool.service.ServiceRegistry;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class reverts the installed patches, going back to GA1.
 * 
 */
public class RevertCommand extends BaseRevertCommand {
	
	private static Logger _log = LogManager.getLogger(RevertCommand.class);

	@Override
	public void doRevert() throws Exception {

		LiferayProduct product = ctx.getLiferayProduct();
		List<String> installedPatches = product.getInstalledPatches();

		// When no patches are installed, the patching service is never called and only a notice is
		// logged.
		if (installedPatches.isEmpty()) {
			_log.info("There are no patches installed on the system!");

			return;
		}

		PatchingService patchingService = ServiceRegistry.getPatchingService();
		patchingService.revertToGA1(ctx);

		_log.info("Reverting to GA1 complete!");
	}
}
