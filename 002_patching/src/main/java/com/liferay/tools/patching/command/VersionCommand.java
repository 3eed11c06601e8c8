/*
 * Logs the version that PatchResolver reports and always returns 0.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.file.PatchResolver;

import org.apache.log4j.Logger;

/**
 * Command class for the version command.
 * 
 */
public class VersionCommand implements Command {

	private static Logger logger = Logger.getLogger(VersionCommand.class);
	
	@Override
	public final int execute(com.liferay.tools.patching.Command options) {
		logger.info("Patching-tool version: " + PatchResolver.getToolVersion());
		return 0;
	}
}
