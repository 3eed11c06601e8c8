/*
 * Lists file collisions between installed plugins and patches on binary products, one log line per
 * collision as returned by PatchResolver.resolvePatches.
 */
package com.liferay.tools.patching.command;

import lombok.SneakyThrows;

import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.engine.Collision;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.engine.PortalPatcher;
import com.liferay.tools.patching.file.PatchResolver;

import org.apache.log4j.Logger;

public class ListCollisionsCommand implements Command
{

	private static Logger logger = Logger.getLogger(ListCollisionsCommand.class);

	public ListCollisionsCommand() { }

	@SneakyThrows
	@Override
	public final int execute(com.liferay.tools.patching.Command options) {
		
		PatchingConfig.ensureLoaded();
		
		PatchConfig config = PatchUtils.getConfig();

		// Any other product type ends with exit code 1 before any resolution.
		if (!(config instanceof PortalPatcher)) {
			logger.info("You can only run the list-collisions action on binary products.");
			return 1;
		}

		PortalPatcher binary = (PortalPatcher) config;

		logger.info("Listing collisions (file, plugin, patch): ");

		Collision[] collisions = PatchResolver.resolvePatches(binary);

		for (Collision collision : collisions) {
			// Builds lines like '  file, plugin name, patch name', indented two spaces and in the
			// same order as the header.
			StringBuffer buffer = new StringBuffer(9);
			buffer.append(" ");
			buffer.append(" ");
			buffer.append(collision.getFile());
			buffer.append(",");
			buffer.append(" ");
			buffer.append(collision.getPlugin().getName());
			buffer.append(",");
			buffer.append(" ");
			buffer.append(collision.getPatch().getName());

			logger.info(buffer.toString());
		}


		// With zero collisions only the header is printed, and the result is still 0.
		return 0;
	}
}
