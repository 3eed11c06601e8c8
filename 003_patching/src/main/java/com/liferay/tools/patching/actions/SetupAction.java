package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.ProductUtil;

import org.apache.log4j.Logger;

/**
 * <p>
 * The SetupAction action is triggered when a 'setup' command is selected.
 * It updates the patcher properties of a binary installation so that the
 * environment works with the patching tool. The server should not be running
 * while executing the setup command.
 * </p>
 * 
 * @see com.liferay.tools.patching.Command
 *
 */
public class SetupAction extends CheckServerIsDownAction {
	@Override
	public int runIfServerIsDown(Command command) throws Exception {
		_log.debug("Loading product and patch information...");

		Product product = ProductUtil.getProduct();

		// Checked by type rather than by the product type string, and anything that is not a
		// BinaryProduct exits with 1 before touching files.
		if (!(product instanceof BinaryProduct)) {
			_log.error(
				"The configuration does not point to a binary installation. " +
					"It's not necessary to run setup on source folders.");

			return 1;
		}

		BinaryProduct binary = (BinaryProduct) product;

		try {
			binary.updatePatcherProperties();
		}
		catch (Exception e) {
			_log.error(
				"Updating the properties file was unsuccessful. Please check " +
					"the log files for more information.");

			_log.debug(e);

			return 1;
		}

		_log.info(
			"Configuration was updated in the portal. Setup was successful.");

		return 0;
	}

	private static Logger _log = Logger.getLogger(SetupAction.class);
}
