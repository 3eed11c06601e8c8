package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.util.PatchUtil;

import org.apache.log4j.Logger;

/**
 * <p>The VersionAction action is responsible for processing the 'version'
 * command from the command line. All it does is to print the patching tool
 * version.
 * </p>
 *
 * @see com.liferay.tools.patching.Command
 *
 */
public class VersionAction implements PatchingAction {

	@Override
	public int run(Command command) throws Exception {
		// The version comes from the tool's manifest attribute; this action always returns 0.
		_log.info(
			"Patching-tool version: " +
				PatchUtil.getPatchingToolVersionManifestAttribute());
		
		return 0;
	}
	
	private static Logger _log = Logger.getLogger(VersionAction.class);
}
