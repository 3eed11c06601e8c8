/*
 * Checked exception for a missing server status script. The profile constructor builds its hint
 * from the name, so "default" asks for server.status.script in default.properties.
 */
package com.liferay.patching.tool.error;

@SuppressWarnings("serial")
public class ServerStatusScriptNotFoundException extends Exception {

	public ServerStatusScriptNotFoundException() {
		super("Server status script file is not found!");
	}

	public ServerStatusScriptNotFoundException(String profile) {
		super("Please set the server.status.script in the " + profile + ".properties file to make this function work.");
	}

}
