/*
 * Prints help text: with a parameter it prints content/help-<name>.txt, otherwise
 * content/help.txt, and it returns 0 in both cases.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.util.FileUtil;

import org.apache.log4j.Logger;

public class HelpAction
	implements PatchingAction {

	@Override
	public int run(Command command) throws Exception {
		String[] arguments = command.getParameters();

		if (arguments != null && arguments.length > 0) {
			String action = arguments[0];

			try {
				FileUtil.printFile("content/help-" + action + ".txt");
			}
			catch (NullPointerException npe) {
				_log.info("Help is not available for command \"" + action + "\".");
			}
		}
		else {
			FileUtil.printFile("content/help.txt");
		}

		return 0;
	}

	private static Logger _log = Logger.getLogger(HelpAction.class);

}
