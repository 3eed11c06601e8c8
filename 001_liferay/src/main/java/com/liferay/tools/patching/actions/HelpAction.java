/*
 * Prints the help text for the command named in the first parameter, or the general help text when
 * there are no parameters, and returns 0 in both cases.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.util.FileUtil;

import org.apache.log4j.Logger;

/**
 * HelpAction executes the "help" task.
 */
public class HelpAction implements PatchingAction {

	public int run(Command command) throws Exception {

		OSUtil.setForceWriteCheck(false);

		String[] arguments = command.getParameters();

		if (arguments != null && arguments.length > 0) {
			String action = arguments[0];

			// The path is built from the name as typed, so 'diff' gives content/help-diff.txt; a
			// NullPointerException while printing is logged as missing help, not rethrown.
			try {
				FileUtil.printFile(
					"content/help-" + action +
						".txt");
			}
			catch (NullPointerException npe) {
				_log.info(
					"Help is not available for command \"" + action + "\".");
			}
		}
		else {
			FileUtil.printFile("content/help.txt");
		}

		return 0;
	}

	private static Logger _log = Logger.getLogger(HelpAction.class);
}
