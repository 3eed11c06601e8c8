package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;

/**
 * This action installs the valid patches in the patch folder from the startup agent, which runs
 * it before the portal starts. It returns 0 on success or when there is nothing to do; a positive
 * value makes the agent halt the portal's JVM.
 *
 */
public class AgentInstallAction extends InstallAction {

	/**
	 * The portal's JVM that starts the agent is the server itself, so the server is down by
	 * definition and the server status check is not run.
	 */
	@Override
	public int run(Command command) throws Exception {
		Configuration.failIfNotConfigured();

		return runIfServerIsDown(command);
	}

}
