/*
 * Chooses ForceInstallCommand when "force" or "-force" appears anywhere in the arguments, and a
 * plain InstallCommand otherwise.
 */
package com.liferay.patching.tool.factory.command.concrete;

import com.liferay.patching.tool.commands.Command;
import com.liferay.patching.tool.commands.ForceInstallCommand;
import com.liferay.patching.tool.commands.InstallCommand;
import com.liferay.patching.tool.factory.command.CommandFactory;

import java.util.List;

public class InstallCommandFactory implements CommandFactory {

	@Override
	public Command getCommand(List<String> args) {
		// Matching is on whole elements, so [-force] forces the install but [forced] does not.
		if (args.contains("force") || args.contains("-force")) {
			return new ForceInstallCommand();
		}
		return new InstallCommand();
	}

}
