/*
 * Reports whether the server is down by way of the configured status script, and returns 1 when no
 * script is set or the server is running.
 */
package com.liferay.tools.patching.command;

import lombok.SneakyThrows;

import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.file.ServerStatus;

import org.apache.log4j.Logger;

public class ServerStatusCommand implements Command
{

	private static Logger logger = Logger.getLogger(ServerStatusCommand.class);

	public ServerStatusCommand() { }


	@SneakyThrows
	@Override
	public final int execute(com.liferay.tools.patching.Command options) {
		
		PatchingConfig.ensureLoaded();
		
		if (!ServerStatus.hasStatusScript()) {
			// The profile name picks the file, e.g. profile default points to default.properties.
			logger.error("Please set the server.status.script in the " 
					+ options.getProfile() + ".properties file to make this " 
					+ "function work.");
			return 1;
		}

		if (ServerStatus.isServerDown()) {
			logger.info("Server is not running.");
			return 0;
		}

		// Exit code 0 only when isServerDown returns true.
		return 1;
	}
}
