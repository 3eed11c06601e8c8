/*
 * Builds an AutoDiscoveryCommand, passing the first argument to it when there is one. Any later
 * arguments are ignored.
 */
package com.liferay.patching.tool.factory.command.concrete;

import com.liferay.patching.tool.commands.AutoDiscoveryCommand;
import com.liferay.patching.tool.commands.Command;
import com.liferay.patching.tool.factory.command.CommandFactory;

import java.util.List;

public class AutoDiscoveryCommandFactory implements CommandFactory {

	@Override
	public Command getCommand(List<String> args) {
		if (args.isEmpty()) {
			return new AutoDiscoveryCommand();
		} else {
			// Only element 0 is read, e.g. [a, b] passes "a".
			return new AutoDiscoveryCommand(args.get(0));
		}
	}

}
