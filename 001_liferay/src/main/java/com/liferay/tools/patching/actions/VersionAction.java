/*
 * Logs the patching tool version taken from its manifest attribute and always returns 0.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.util.PatchUtil;

import org.apache.log4j.Logger;

public class VersionAction implements PatchingAction {

    @Override
    public int run(Command command) throws Exception {
        _log.info("Patching-tool version: " + PatchUtil.getPatchingToolVersionManifestAttribute());
        return 0;
    }

    private static Logger _log = Logger.getLogger(VersionAction.class);

}
