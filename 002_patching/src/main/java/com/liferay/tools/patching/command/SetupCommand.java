/*
 * Saves the binary product's properties file, and returns exit code 1 for non-binary products or
 * when saving throws.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.engine.PortalPatcher;

import org.apache.log4j.Logger;

public class SetupCommand extends AbstractCommand
{
	private static Logger logger = Logger.getLogger(SetupCommand.class);
	
	public SetupCommand(){}

	@Override
	public final int execute(com.liferay.tools.patching.Command options) {
		
		logger.debug("Loading product and patch information...");
		PatchConfig config = PatchUtils.getConfig();

		// The setup command is only supported on binary products
		if (!(config instanceof PortalPatcher)) {
			logger.error("The configuration does not point to a binary installation."
					+ " It's not necessary to run setup on source folders.");
			return 1;
		}

		PortalPatcher binary = (PortalPatcher) config;

		// Write the new properties file
		try {
			// Any exception from saving is caught and turned into exit code 1; its details go only
			// to the debug log.
			binary.saveProperties();
		} catch (Exception e) {
			logger.error("Updating the properties file was unsuccessful. "
					+ "Please check the log files for more information.");
			logger.debug(e);
			return 1;
		}

		logger.info("Configuration was updated in the portal. Setup was successful.");
		return 0;
	}
}
