/*
 * Lists the index-creation SQL carried by the available patches. It requires a configured tool,
 * loads the product and the patches found in the configured patches folder, and prints a header
 * file. Then, for each installable patch that has an indexes/add.indexes.sql file, it logs the
 * patch name followed by that file's contents. A closing message is logged when no patch supplied
 * any SQL.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import de.schlichtherle.io.File;

import org.apache.log4j.Logger;

/**
 * IndexInfoAction executes the listing of the index creation statements
 * that the available patches include.
 */
public class IndexInfoAction implements PatchingAction {

	public int run(Command command) throws Exception {

		Configuration.failIfNotConfigured();

		OSUtil.setForceWriteCheck(false);

		_log.debug("Loading product and patch information...");

		Product product = ProductUtil.getProduct();

		Patch[] patches = PatchUtil.getPatchList(
			PatchUtil.getAvailablePatches(
				Configuration.getPatchesFolder(), product),
			null);

		OutputUtil.printFile("content/index-info-header.txt");

		// Set once any SQL file has been printed, so the fallback message appears only when
		// nothing was listed.
		boolean added = false;

		for (Patch patch : patches) {
			// Patches in any other state are skipped even if they hold an index file.
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				File sqlFile = patch.getFile("indexes/add.indexes.sql");

				if (sqlFile.exists()) {
					added = true;

					_log.info("# " + patch.getName() + ":");

					String indexes = FileUtil.read(sqlFile);

					_log.info(indexes);
				}
			}
		}

		if (!added) {
			_log.info("# There were no indexes added by the " +
				"available patches.");
		}

		return 0;
	}

	private static Logger _log = Logger.getLogger(IndexInfoAction.class);
}
