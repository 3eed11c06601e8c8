/*
 * Lists the index SQL that installable patches would add. After the configuration check it loads
 * the available patches for the current product from the patches folder and prints a header. For
 * every installable patch that contains indexes/add.indexes.sql, it logs the patch name and that
 * file's content. It logs a fallback note when no such file exists and returns 0 once finished.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class IndexInfoAction
	implements PatchingAction {

	@Override
	public int run(Command command) throws Exception {
		Configuration.failIfNotConfigured();

		_log.debug("Loading product and patch information...");

		Product product = ProductUtil.getProduct();
		Patch[] patches = PatchUtil.getPatchList(
			PatchUtil.getAvailablePatches(
				Configuration.getPatchesFolder(), product));

		OutputUtil.printFile("content/index-info-header.txt");

		// Records whether any patch contributed SQL, so the fallback message is printed only when
		// none did.
		boolean added = false;

		for (Patch patch : patches) {
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				TFile sqlFile = patch.getFile("indexes/add.indexes.sql");

				if (sqlFile.exists()) {
					added = true;

					_log.info("# " + patch.getName() + ":");

					_log.info(FileUtil.read(sqlFile));
				}
			}
		}

		if (!added) {
			_log.info(
				"# There were no indexes added by the available patches.");
		}

		return 0;
	}

	private static Logger _log = Logger.getLogger(IndexInfoAction.class);

}
