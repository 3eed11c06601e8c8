/*
 * Returns a new InfoCommand on every call. The argument list is never read, so options have no
 * effect.
 */
package com.liferay.patching.tool.factory.command.concrete;

import com.liferay.patching.tool.commands.Command;
import com.liferay.patching.tool.commands.InfoCommand;
import com.liferay.patching.tool.factory.command.CommandFactory;

import java.util.List;

public class InfoCommandFactory implements CommandFactory {

	@Override
	public Command getCommand(List<String> args) {
		return new InfoCommand();
	}

}
