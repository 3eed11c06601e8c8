package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;

/**
 * Patching Tool Actions has to implement this interface. It provides the
 * "run" method which executes the action.
 *
 */
public interface PatchingAction {

	/**
	 * Returns the action's result code; the actions use 0 for success and nonzero for failure.
	 */
	public int run(Command command) throws Exception;

}
