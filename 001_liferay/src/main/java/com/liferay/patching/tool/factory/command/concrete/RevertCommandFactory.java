/*
 * Chooses HotfixRevertCommand when "hotfix" or "-hotfix" appears anywhere in the arguments, and a
 * plain RevertCommand otherwise.
 */
package com.liferay.patching.tool.factory.command.concrete;

import com.liferay.patching.tool.commands.Command;
import com.liferay.patching.tool.commands.HotfixRevertCommand;
import com.liferay.patching.tool.commands.RevertCommand;
import com.liferay.patching.tool.factory.command.CommandFactory;

import java.util.List;

public class RevertCommandFactory implements CommandFactory {

	@Override
	public Command getCommand(List<String> args) {
		// Matching is on whole elements, so [-hotfix] selects it but [hotfixes] does not.
		if (args.contains("hotfix") || args.contains("-hotfix")) {
			return new HotfixRevertCommand();
		}
		return new RevertCommand();
	}

}
