/*
 * Reports whether the server is running, using the configured server status script through
 * ServerStatusUtil. The exit code carries the answer: 0 when the server is down, and 1 when it is
 * running or when no status script is configured.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.util.ServerStatusUtil;

import org.apache.log4j.Logger;

/**
 * This command outputs whether the server is running.
 */
public class ServerStatusAction implements PatchingAction {

    public int run(Command command) throws Exception {
        Configuration.failIfNotConfigured();
        OSUtil.setForceWriteCheck(false);

        // Without a configured status script, there is no way to check, so the method logs how to
        // set it and returns 1.
        if (!ServerStatusUtil.isConfigured()) {
            _log.error(
                "Please set the server.status.script in the " +
                command.getProfile() + ".properties file to " +
                "make this function work.");

            return 1;
        }

        // Only the down state is logged; a running server returns 1 with no message.
        if (ServerStatusUtil.isServerDown()) {
            _log.info("Server is not running.");

            return 0;
        } else {
            return 1;
        }
    }

    private static Logger _log = Logger.getLogger(ServerStatusAction.class);
}
