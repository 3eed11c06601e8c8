/*
 * Prints one line per plugin of the current product as "name :: module id" and always returns 0.
 * With no plugins, it prints nothing.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.Plugin;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.ProductUtil;

import org.apache.log4j.Logger;

/**
 * This command lists all plugins in the current product.
 *
 */
public class ListPluginsAction implements PatchingAction {

    public int run(Command command) throws Exception {
        Configuration.failIfNotConfigured();

        final Product product = ProductUtil.getProduct();

        final Plugin[] plugins = product.listPlugins();

        for (Plugin plugin : plugins) {
            _log.info(plugin.getName() + " :: " + plugin.getModuleId());
        }

        return 0;
    }

    private static Logger _log = Logger.getLogger(ListPluginsAction.class);
}
