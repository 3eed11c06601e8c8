/*
 * Lists files touched by both a plugin and a patch, for binary products only. It prints one line
 * per collision as file, plugin name and patch name, and returns 1 for a non-binary product and 0
 * otherwise.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Collision;
import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import org.apache.log4j.Logger;

/**
 * This action lists the files colliding between plugins and patches.
 *
 */
public class ListCollisionsAction implements PatchingAction {

	@Override
	public int run(Command command) throws Exception {
		Configuration.failIfNotConfigured();

		Product generalProduct = ProductUtil.getProduct();

		if (!(generalProduct instanceof BinaryProduct)) {
			_log.info(
				"You can only run the list-collisions action on binary " +
				"products.");

			return 1;
		}

		BinaryProduct product = (BinaryProduct)generalProduct;

		_log.info("Listing collisions (file, plugin, patch): ");

		Collision[] collisions = PatchUtil.getCollisions(product);

		// Each line is two spaces, then the file, plugin name and patch name joined by ", ". An
		// empty collision array prints only the heading.
		for (Collision collision : collisions) {
			StringBuffer sb = new StringBuffer(9);

			sb.append(" ");
			sb.append(" ");

			sb.append(collision.getFile());
			sb.append(",");
			sb.append(" ");

			sb.append(collision.getPlugin().getName());
			sb.append(",");
			sb.append(" ");

			sb.append(collision.getPatch().getName());

			_log.info(sb.toString());
		}

		return 0;
	}

	private static Logger _log = Logger.getLogger(
		ListCollisionsAction.class);

}
