/*
 * Prints the help resource for the command named by the first parameter (for example, 'diff'
 * prints content/help-diff.txt), or content/help.txt when no parameter is given, and returns 0.
 */
package com.liferay.tools.patching.command;

import lombok.SneakyThrows;

import com.liferay.tools.patching.file.FileUtil;

import org.apache.log4j.Logger;

public class HelpCommand implements Command {
	private static Logger log = Logger.getLogger(HelpCommand.class);

	public HelpCommand() {}
	
	@SneakyThrows
	@Override
	public final int execute(final com.liferay.tools.patching.Command opts) {
            String command;
            String[] arguments;
		if ((arguments = opts.getParameters()) != null && arguments.length > 0) {
			command = arguments[0];
			try {
				FileUtil.printResource("content/help-" + command + ".txt");
			}
			catch (NullPointerException e) {
				HelpCommand.log.info("Help is not available for command \"" + command + "\".");
			}
		}
		else {
			FileUtil.printResource("content/help.txt");
		}
		return 0;
	}
}
