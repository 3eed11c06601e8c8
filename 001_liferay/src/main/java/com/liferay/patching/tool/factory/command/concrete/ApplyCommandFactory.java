/*
 * Returns a new ApplyCommand on every call. The argument list is never read, so options passed
 * with it have no effect.
 */
package com.liferay.patching.tool.factory.command.concrete;

import com.liferay.patching.tool.commands.ApplyCommand;
import com.liferay.patching.tool.commands.Command;
import com.liferay.patching.tool.factory.command.CommandFactory;

import java.util.List;

public class ApplyCommandFactory implements CommandFactory {

	@Override
	public Command getCommand(List<String> args) {
		return new ApplyCommand();
	}

}
