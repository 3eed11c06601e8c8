/*
 * Base for actions that must not run against a live server. It requires a configuration, then,
 * when a server status check is configured, returns 1 if the server is up; otherwise it hands over
 * to runIfServerIsDown.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.util.ServerStatusUtil;

import org.apache.log4j.Logger;

public abstract class CheckServerIsDownAction implements PatchingAction {

    public int run(Command command)
            throws Exception {
        Configuration.failIfNotConfigured();
        if (ServerStatusUtil.isConfigured()) {
            _log.info("Checking server status.");
            if (!ServerStatusUtil.isServerDown()) {
                _log.info("Server is running, please stop it before running.");
                return 1;
            }
            _log.info("Server is down, process continues.");
        }

        return runIfServerIsDown(command);
    }

    /**
     * Subclasses put their work here; its return value becomes the action's exit code.
     */
    public abstract int runIfServerIsDown(Command command) throws Exception;

    private static Logger _log =
            Logger.getLogger(CheckServerIsDownAction.class);
}
