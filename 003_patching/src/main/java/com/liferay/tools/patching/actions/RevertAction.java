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
 * <p>
 * The RevertAction reverts the patches installed for the product.
 * This action is triggered when 'revert' command is run.
 * It runs only while the server is down, reverts the patches and logs the
 * resulting patch level.
 * </p>
 * 
 * @see com.liferay.tools.patching.Command
 *
 */

public class RevertAction extends CheckServerIsDownAction {
	@Override
	public int runIfServerIsDown(Command command) throws Exception {
		Product product = ProductUtil.getProduct();
		// Loaded before the revert and handed to updateUtils afterwards, so the list reflects the
		// product as it was while patched.
		PluginDependency[] pluginDependencies = PluginDependencyUtil
				.load(product);
		BinaryProduct binProduct = null;
		// Stays empty for source products and for Liferay 7, where the before/after filter
		// comparison is skipped.
		Map<String, String> filterHashMapBefore = new HashMap<String, String>();
		if ("binary".equals(product.getProductType())) {
			binProduct = (BinaryProduct) product;
			// The same binary, non-Liferay 7 condition guards the second snapshot, so both maps
			// always come from the same kind of product.
			if (!binProduct.isLiferay7()) {
				// Capture Servlet filters before reverting.
				filterHashMapBefore = PluginDependencyUtil
						.getServletFiltersHashMap(binProduct);
			}
		}

		// Any exception from the revert propagates, so the backup archive is kept and no success
		// message is logged.
		product.revertPatches();

		product.removePatchLevelBackupArchive();

		Map<String, String> filterHashMapAfter = new HashMap<String, String>();
		if ((binProduct != null) && (!binProduct.isLiferay7())) {
			binProduct.updateUtils(pluginDependencies);
			// Compare Servlet filters after reverting.
			filterHashMapAfter = PluginDependencyUtil
					.getServletFiltersHashMap(binProduct);
			if (!PluginDependencyUtil.isFilterHashMapUnchanged(
					filterHashMapBefore, filterHashMapAfter)) {
				// Log message to indicate to the user that plugins need to be
				// re-deployed
				_log.warn("Servlet filters have been updated. The plugins need to be re-deployed on the server in order for the changes to take effect.");
			}
		}

		PatchUtil.logPatchLevel(null, product.getPatchHistoryFilePath());

		_log.info("Revert has been executed successfully. There is no patch installed on the system.");

		// Reaching this point always yields 0; a changed filter set only produces a warning.
		return 0;
	}

	private static Logger _log = Logger.getLogger(RevertAction.class);
}
