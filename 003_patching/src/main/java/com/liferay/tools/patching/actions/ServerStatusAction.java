package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.util.ServerStatusUtil;

import org.apache.log4j.Logger;

/**
 * <p>
 * The ServerStatusAction action is responsible for processing the 'server-status'
 * command from the command line. It verifies if the application server is down
 * or not.
 * </p><p>
 * This class verifies whether the server status script has been configured and
 * prompts the user to configure status script checker to make it work.
 *  
 * </p>
 * 
 * @see com.liferay.tools.patching.Command
 *
 */
public class ServerStatusAction implements PatchingAction {
	@Override
	public int run(Command command) throws Exception {
		Configuration.failIfNotConfigured();

		// Exit code 1 is shared by "not configured" and "server running", so callers cannot tell
		// them apart by code alone.
		if (!ServerStatusUtil.isConfigured()) {
			_log.error(
				"Please set the server.status.script in the " +
					command.getProfile() + ".properties file to " +
						"make this function work.");

			return 1;
		}

		if (ServerStatusUtil.isServerDown()) {
			_log.info("Server is not running.");

			return 0;
		}

		// Server still running: returns 1 without logging anything.
		return 1;
	}

	private static Logger _log = Logger.getLogger(ServerStatusAction.class);
}
