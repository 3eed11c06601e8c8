/*
 * Contract for turning the arguments that follow a command word into a runnable Command.
 */
package com.liferay.patching.tool.factory.command;

import com.liferay.patching.tool.commands.Command;

import java.util.List;

public interface CommandFactory {

	public Command getCommand(List<String> args);

}
