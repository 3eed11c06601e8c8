/*
 * Lists the collisions between plugin files and patch files for a binary product, one per line as
 * "  file, plugin, patch". Other product types are refused with exit code 1 before any collisions
 * are computed. An empty collision list prints only the header and returns 0.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Collision;
import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import org.apache.log4j.Logger;

/**
 * This command lists the possible conflicts between plugins and patches
 * ({@link Collision collisions}).
 */
public class ListCollisionsAction implements PatchingAction {
    public int run(Command command) throws Exception {
        Configuration.failIfNotConfigured();
        OSUtil.setForceWriteCheck(false);

        final Product generalProduct = ProductUtil.getProduct();
        // The collision lookup takes a BinaryProduct, so any other product type stops here.
        if (!(generalProduct instanceof BinaryProduct)) {
            _log.info(
                "You can only run the list-collisions action on " +
                "binary products.");
            return 1;
        }

        final BinaryProduct product = (BinaryProduct) generalProduct;

        _log.info("Listing collisions (file, plugin, patch): ");

        final Collision[] collisions = PatchUtil.getCollisions(product);
        for (Collision collision : collisions) {
            // The 9 sets only the starting capacity; the buffer grows as needed for long paths and
            // names.
            final StringBuffer sb = new StringBuffer(9);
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
