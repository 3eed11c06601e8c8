/*
 * Guards a patching action so it runs only while the server is stopped. run requires a
 * configuration, refuses with 1 while the server is up, and otherwise hands off to
 * runIfServerIsDown.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.util.ServerStatusUtil;

import org.apache.log4j.Logger;

/**
 * Make actions only if server is down.
 *
 *
 */
public abstract class CheckServerIsDownAction implements PatchingAction {

	@Override
	public int run(Command command) throws Exception {
		Configuration.failIfNotConfigured();

		// Without a server-status setup, the check is skipped and the action runs unconditionally.
		if (ServerStatusUtil.isConfigured()) {
			_log.info("Checking server status.");

			if (!ServerStatusUtil.isServerDown()) {
				_log.info("Server is running, please stop it before running.");
				return 1;
			}

			_log.info("Server is down, process continues.");
		}
		return runIfServerIsDown(command);
	}

	public abstract int runIfServerIsDown(Command command) throws Exception;

	private static Logger _log =
		Logger.getLogger(CheckServerIsDownAction.class);
}
