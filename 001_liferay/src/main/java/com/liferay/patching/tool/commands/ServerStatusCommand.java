/*
 * Reports whether the server is down, using the server status held by the context.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.context.ServerStatus;
import com.liferay.patching.tool.error.ServerStatusScriptNotFoundException;
import com.liferay.patching.tool.error.command.CommandException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Prints to the standard output whether the server is down.
 * 
 */
public class ServerStatusCommand extends BaseCommand {

	private static Logger _log = LogManager.getLogger(ServerStatusCommand.class);

	@Override
	public void execute() {

		ServerStatus serverStatus = ctx.getServerStatus();

		boolean serverDown = false;

		try {
			// A missing status script ends the command with a CommandException; when isServerDown
			// returns false, nothing is printed at all.
			serverDown = serverStatus.isServerDown();
		} catch (ServerStatusScriptNotFoundException sssnf) {
			throw new CommandException(sssnf);
		}

		if (serverDown) {
			_log.info("Server is down");
		}
	}
}
