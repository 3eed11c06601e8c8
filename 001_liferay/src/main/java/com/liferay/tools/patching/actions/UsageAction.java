package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.util.FileUtil;

/**
 * The UsageAction simply prints out the contents of content/usage.txt.
 *
 */
public class UsageAction implements PatchingAction {

	/**
	 * The command is ignored, and the result is always 0.
	 */
	public int run(Command command) throws Exception {
		FileUtil.printFile("content/usage.txt");

		return 0;
	}
}
