package com.liferay.tools.patching.util;

import com.liferay.tools.patching.actions.ServerStatusAction;
import com.liferay.tools.patching.configuration.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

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

			// The command is split on whitespace and run without a shell. A
			// script path containing spaces is split, and shell syntax is not interpreted.
			StringTokenizer st = new StringTokenizer(serverStatusScript);
			List<String> command = new ArrayList<>();

			while (st.hasMoreTokens()) {
				command.add(st.nextToken());
			}

			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

			List<String> output = new ArrayList<>();

			try (InputStreamReader isr =
				new InputStreamReader(process.getInputStream(), "UTF-8")) {

				try (BufferedReader input = new BufferedReader(isr)) {
					String line = null;

					while ((line = input.readLine()) != null) {
						output.add(line);
					}
				}
			}

			process.waitFor();

			// The script's convention is inverted: exit code 0 means the portal is down.
			if (process.exitValue() == 0) {
				// portal is down
				return true;
			}

			// portal seems to be up and running, we need to print the
			// script output
			_log.info("The server is running, script output:");

			for (String line : output) {
				_log.info(line);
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
