/*
 * Updates the plugin libraries of a binary product, with the check for a stopped server handled by
 * CheckServerIsDownAction. Any other product type is refused with status 1. The plugin
 * dependencies are loaded and passed to updateUtils. A hint file is printed afterwards when the
 * auto.update.plugins property is unset or empty.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PluginDependencyUtil;
import com.liferay.tools.patching.util.ProductUtil;

import org.apache.log4j.Logger;

public class UpdatePluginsAction extends CheckServerIsDownAction {

    @Override
    public int runIfServerIsDown(Command command) throws Exception {
        Product generalProduct = ProductUtil.getProduct();

        if (!(generalProduct instanceof BinaryProduct)) {
            _log.info(
                "You can only run the update-plugins action on binary " +
                    "products.");

            return 1;
        }

        BinaryProduct product = (BinaryProduct) generalProduct;

        PluginDependency[] pluginDependencies =
            PluginDependencyUtil.load(product);

        product.updateUtils(pluginDependencies, false);

        _log.info("The plugin libraries have been updated.");

        String autoUpdatePlugins = Configuration.getProperty(
            "auto.update.plugins", "");

        // The empty-string default makes a missing property and an empty value behave alike, and
        // both trigger the hint.
        if ("".equals(autoUpdatePlugins)) {
            System.out.println();

            FileUtil.printFile("content/update-plugins-hint.txt");
        }

        return 0;
    }

    private static Logger _log = Logger.getLogger(UpdatePluginsAction.class);

}
