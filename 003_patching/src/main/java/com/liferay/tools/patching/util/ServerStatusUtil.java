package com.liferay.tools.patching.util;

import com.liferay.tools.patching.actions.ServerStatusAction;
import com.liferay.tools.patching.configuration.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Utility to acquire the server status information.
 *
 */
public class ServerStatusUtil {

	/**
	 * Checks if the server status script is configured in the profile or not.
	 *
	 * @return true if server status script is configured, false otherwise
	 */
	public static boolean isConfigured() {
		String serverStatusScript = Configuration.getProperty("server.status.script");

		// Script is not configured
		if (StringUtil.isNull(serverStatusScript)) {
			return false;
		}

		return true;
	}

	/**
	 * Checks if the server is down or not by executing the server status
	 * script configured in the profile.
	 *
	 * @return true if server is down, false otherwise
	 */
	public static boolean isServerDown() {
		try {
			String serverStatusScript = Configuration.getProperty("server.status.script");

			// Runtime.exec(String) splits the command on whitespace and runs it without a shell. A
			// script path containing spaces is split, and shell syntax is not interpreted.
			Process process = Runtime.getRuntime().exec(serverStatusScript);
			process.waitFor();

			// The script's convention is inverted: exit code 0 means the portal is down.
			if (process.exitValue() == 0) {
				// portal is down
				return true;
			}

			// portal seems to be up and running, we need to print the
			// script output
			_log.info("The server is running, script output:");

			try (InputStreamReader isr =
				new InputStreamReader(process.getInputStream(), "UTF-8")) {

				try (BufferedReader input = new BufferedReader(isr)) {
					String line = null;

					while ((line = input.readLine()) != null) {
						_log.info(line);
					}
				}
			}

		}
		catch (Exception e) {
			// Any failure, including a missing or unrunnable script, is reported as "not down".
			_log.error("Problem with running the script: " + e.getMessage());
			_log.debug(e);
		}

		return false;
	}

	private static Logger _log = Logger.getLogger(ServerStatusAction.class);

}
