/*
 * Prints the customizations of the product's plugins, grouped under each plugin's name. Plugins
 * with neither custom JSPs nor ext changes are omitted entirely. For each plugin, its hook JSPs
 * are listed before its ext changes, each tagged "(hook)" or "(ext)".
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.Plugin;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.ProductUtil;

import org.apache.log4j.Logger;

/**
 * This command lists all customizations (ext, hooks) of the plugins.
 */
public class ListCustomizationsAction implements PatchingAction {

    public int run(Command command) throws Exception {
        Configuration.failIfNotConfigured();

        final Product product = ProductUtil.getProduct();
        final Plugin[] plugins = product.listPlugins();
        for (Plugin plugin : plugins) {
            final String[] customJsps = plugin.getCustomJsps();
            final String[] extChanges = plugin.getExtChanges();

            // Skipping plugins with nothing to report keeps empty headers out of the output.
            if ((customJsps.length > 0) || (extChanges.length > 0)) {
                _log.info(plugin.getName() + ": ");

                for (String customJsp : customJsps) {
                    _log.info("  " + customJsp + " (hook)");
                }

                for (String extChange : extChanges) {
                    _log.info("  " + extChange + " (ext)");
                }
            }
        }

        return 0;
    }

    private static Logger _log = Logger.getLogger(
        ListCustomizationsAction.class);
}
