/*
 * Decides whether the server is stopped by running a configured status script and checking its
 * exit code. The script path comes from the shared Context and must be non-empty and executable; a
 * bad path surfaces as a CommandException. Exit code 0 means the server is down, while any other
 * code or an error while running means it is not.
 */
package com.liferay.patching.tool.context;

import com.liferay.patching.tool.error.ConfigurationException;
import com.liferay.patching.tool.error.ServerStatusScriptNotFoundException;
import com.liferay.patching.tool.error.command.CommandException;
import com.liferay.patching.tool.service.FileService;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerStatus {

	public ServerStatus(Context ctx) {
		_ctx = ctx;
	}

	public boolean isServerDown() throws ServerStatusScriptNotFoundException {
		String serverStatusScript;

		try {
			serverStatusScript = _ctx.getServerStatusScriptPath();
		}
		catch (ConfigurationException ce) {
			throw new CommandException(ce);
		}

		try {
			_validateServerStatusScript(serverStatusScript);
		}
		catch (ServerStatusScriptNotFoundException sssnfe) {
			throw new CommandException(sssnfe);
		}

		// Standard error is merged into standard output. The output is read fully before waitFor,
		// so the script cannot stall on a full pipe.
		try {
			Process process = new ProcessBuilder(
				serverStatusScript).redirectErrorStream(true).start();

			FileService fileService = _ctx.getFileService();

			String content;

			try {
				content = fileService.readByInputStream(
					process.getInputStream());

				process.waitFor();
			}
			finally {
				process.getOutputStream().close();
				process.getInputStream().close();
				process.getErrorStream().close();
			}

			// Only exit code 0 counts as down. A non-zero code logs the script output and falls
			// through to false.
			if (process.exitValue() == 0) {
				return true;
			}

			_log.warn("The server is running, script output:");

			_log.info(content);
		}
		catch (Exception exception) {
			_log.error("Problem occurred while running the script: " +
				exception.getMessage());

			_log.debug(exception);

			return false;
		}

		return false;
	}

	/**
	 * Rejects a path that StringUtil.isNull reports, or a file this process cannot execute, and
	 * names the profile in the exception.
	 */
	private void _validateServerStatusScript(String scriptPath)
		throws ServerStatusScriptNotFoundException {

		if (StringUtil.isNull(scriptPath)) {
			throw new ServerStatusScriptNotFoundException(_ctx.getProfile());
		}

		File tmp = new File(scriptPath);

		if (!tmp.canExecute()) {
			throw new ServerStatusScriptNotFoundException(_ctx.getProfile());
		}
	}

	private static Logger _log = LogManager.getLogger(ServerStatus.class);

	private Context _ctx;

}
