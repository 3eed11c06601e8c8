/*
 * Chooses general help when no arguments remain. Otherwise it builds help for the command named by
 * the first argument, e.g. [install, force] gives ConcreteHelpCommand("install").
 */
package com.liferay.patching.tool.factory.command.concrete;

import com.liferay.patching.tool.commands.Command;
import com.liferay.patching.tool.commands.ConcreteHelpCommand;
import com.liferay.patching.tool.commands.GeneralHelpCommand;
import com.liferay.patching.tool.factory.command.CommandFactory;

import java.util.List;

public class HelpCommandFactory implements CommandFactory {

	@Override
	public Command getCommand(List<String> args) {
		if (args.isEmpty()) {
			return new GeneralHelpCommand();
		}

		return new ConcreteHelpCommand(args.get(0));
	}

}
