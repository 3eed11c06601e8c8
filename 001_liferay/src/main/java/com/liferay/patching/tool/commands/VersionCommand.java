/*
 * Prints the patching tool's display name, read from the context's PatchingToolProduct, as a
 * single info line after a label that is passed through StringUtil.addColonSpace.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.product.PatchingToolProduct;
import com.liferay.tools.patching.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class prints the version of the patching tool.
 * 
 */
public class VersionCommand extends BaseCommand {

	private static Logger _log = LogManager.getLogger(VersionCommand.class);

	@Override
	public void execute() {
		PatchingToolProduct patchingToolProduct = ctx.getPatchingToolProduct();
		String displayName = patchingToolProduct.getDisplayName();
		String output = StringUtil.addColonSpace("Patching-tool version") + displayName;

		_log.info(output);
	}
}
