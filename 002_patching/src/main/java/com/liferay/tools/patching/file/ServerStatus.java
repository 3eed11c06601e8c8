package com.liferay.tools.patching.file;

import com.liferay.tools.patching.command.ServerStatusCommand;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class includes static methods that check whether the server is currently running or 
 * not by means of the configured server status script. The script must return an exit code
 * of zero for servers that are down.
 */
public final class ServerStatus 
{
	private static Logger logger = Logger.getLogger(ServerStatusCommand.class);

	/**
	 * Checks whether a server status checking script is configured.
	 * 
	 * @return true, if a server status checking script is configured
	 */
	public static boolean hasStatusScript()
	{
		String serverStatusScript = PatchingConfig.getProperty("server.status.script");
		// A blank or unset property counts as no script.
		if(StringUtil.isNull(serverStatusScript))
			return false;
		return true;
	}
	
	/**
	 * Runs the configured server status script to check the status of the application server. 
	 * 
	 * @return true, if the server is currently down
	 */
	public static boolean isServerDown()
	{
		try
		{
			String serverStatusScript = PatchingConfig.getProperty("server.status.script");
			// Runtime.exec(String) splits the command on whitespace, so the property holds a
			// command line, not a single path.
			Process process = Runtime.getRuntime().exec(serverStatusScript);
			List<String> output = new ArrayList<>();
			// Read server output for information purposes, before the script is waited for.
			try (InputStreamReader streamReader = new InputStreamReader(process.getInputStream(), "UTF-8");
					BufferedReader bufferedReader = new BufferedReader(streamReader))
			{
				String line;
				while((line = bufferedReader.readLine()) != null)
					output.add(line);
			}
			process.waitFor();
			// Only exit code zero reports a server that is down. Any other code, and any exception,
			// returns false.
			if(process.exitValue() == 0)
				return true;
			logger.info("The server is running, script output:");
			for(String line : output)
				logger.info(line);
			return false;
		}
		catch(Exception e)
		{
			logger.error("Problem with running the script: " + e.getMessage());
			logger.debug(e);
		}
		return false;		
	}
}
