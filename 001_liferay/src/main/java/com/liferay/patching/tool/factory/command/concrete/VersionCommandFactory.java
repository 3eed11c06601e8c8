/*
 * Returns a new VersionCommand on every call. The argument list is never read, so options have no
 * effect.
 */
package com.liferay.patching.tool.factory.command.concrete;

import com.liferay.patching.tool.commands.Command;
import com.liferay.patching.tool.commands.VersionCommand;
import com.liferay.patching.tool.factory.command.CommandFactory;

import java.util.List;

public class VersionCommandFactory implements CommandFactory {

	@Override
	public Command getCommand(List<String> args) {
		return new VersionCommand();
	}

}
