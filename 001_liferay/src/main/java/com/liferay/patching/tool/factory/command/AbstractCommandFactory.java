/*
 * Maps the command word from the command line to the CommandFactory that builds that command. A
 * "help" among the remaining params overrides every command word and rewrites that list in place.
 * Any other unknown word is rejected.
 */
package com.liferay.patching.tool.factory.command;

import com.liferay.patching.tool.error.command.NoSuchCommandException;
import com.liferay.patching.tool.factory.command.concrete.AutoDiscoveryCommandFactory;
import com.liferay.patching.tool.factory.command.concrete.FixedIssuesCommandFactory;
import com.liferay.patching.tool.factory.command.concrete.HelpCommandFactory;
import com.liferay.patching.tool.factory.command.concrete.IndexInfoCommandFactory;
import com.liferay.patching.tool.factory.command.concrete.InfoCommandFactory;
import com.liferay.patching.tool.factory.command.concrete.InstallCommandFactory;
import com.liferay.patching.tool.factory.command.concrete.ModulesInfoCommandFactory;
import com.liferay.patching.tool.factory.command.concrete.RevertCommandFactory;
import com.liferay.patching.tool.factory.command.concrete.ServerStatusCommandFactory;
import com.liferay.patching.tool.factory.command.concrete.SetupCommandFactory;
import com.liferay.patching.tool.factory.command.concrete.VersionCommandFactory;

import java.util.Collections;
import java.util.List;

public abstract class AbstractCommandFactory {

	/**
	 * Shortcut with no params. The empty list is immutable, but it is never edited because it
	 * cannot contain "help".
	 */
	public static CommandFactory getCommandFactory(final String rawArg) {
		return getCommandFactory(rawArg, Collections.emptyList());
	}

	/**
	 * params must be mutable whenever it contains "help", since that branch removes and inserts
	 * elements.
	 */
	public static CommandFactory getCommandFactory(final String rawArg, final List<String> params) {
		// This check runs before the switch, so an unknown word such as "foo" with a help param
		// still yields a HelpCommandFactory, not NoSuchCommandException. Only the first "help" is
		// removed.
		if (params.contains("help")) {
			// No more conditions can be applied on top of this

			params.remove("help");
			// Swapping "help" for the command word at the front makes HelpCommandFactory build help
			// for that command; e.g. install with [force, help] leaves [install, force].
			params.add(0, rawArg);
			return new HelpCommandFactory();
		}

		switch (rawArg) {
		// Both spellings reach the same factory, so they behave identically.
		case "apply":
		case "install":
			return new InstallCommandFactory();
		case "auto-discovery":
			return new AutoDiscoveryCommandFactory();
		case "fixed-issues":
			return new FixedIssuesCommandFactory();
		// A bare help word leaves params untouched, and HelpCommandFactory takes its first element
		// as the command to describe.
		case "help":
			return new HelpCommandFactory();
		case "index-info":
			return new IndexInfoCommandFactory();
		case "info":
			return new InfoCommandFactory();
		case "revert":
			return new RevertCommandFactory();
		case "server-status":
			return new ServerStatusCommandFactory();
		case "setup":
			return new SetupCommandFactory();
		case "version":
			return new VersionCommandFactory();
		case "modules-info":
			return new ModulesInfoCommandFactory();
		// Unrecognised words fail here; a null rawArg throws NullPointerException at the switch
		// instead.
		default:
			throw new NoSuchCommandException(rawArg);
		}
	}

}
