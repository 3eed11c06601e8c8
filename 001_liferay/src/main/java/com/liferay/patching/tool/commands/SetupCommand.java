/*
 * Runs auto discovery starting at the parent of the working directory, "../", and passes the
 * context to the discovery service; any failure is rethrown as a CommandException.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.error.command.CommandException;
import com.liferay.patching.tool.service.AutoDiscoveryService;
import com.liferay.patching.tool.service.ServiceRegistry;

/**
 * This class runs the auto discovery from the parent folder.
 * 
 */
public class SetupCommand extends BaseCommand {

	@Override
	public void execute() {
		
		AutoDiscoveryService service = ServiceRegistry.getAutoDiscoveryService();
		
		try {
			service.doAutoDiscovery("../", ctx);

		} catch (Exception e) {
			throw new CommandException(e);
		}
	}
}
