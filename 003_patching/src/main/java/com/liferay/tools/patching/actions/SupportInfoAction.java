/*
 * Writes a support report to a file with a timestamp in its name. It runs the info, modules-info,
 * list-plugins, list-customizations and list-collisions actions one after another, then appends
 * the patch history. While they run, _redirectConsoleLogger sends INFO output to the file and lets
 * only errors reach the console. _resetConsoleLogger undoes this in a finally block, so it also
 * runs after an early nonzero return or an exception. The console's previous minimum level is kept
 * in a field between the two calls.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelRangeFilter;

public class SupportInfoAction implements PatchingAction {
	@Override
	public int run(Command command) throws Exception {
		Configuration.failIfNotConfigured();

		// The pattern uses only digits and hyphens, so the result is usable in a file name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String date = dateFormat.format(new Date());
		String outputFile = "patching-tool-support-info-"+date+".txt";
		// Logged before the redirect, so this message still reaches the console.
		_log.info(
			"Running patching tool info, modules-info, list-plugins, " +
						"list-customizations, list-collisions and writing the output to " +
							outputFile + ".");
		_redirectConsoleLogger(outputFile);

		try {
			// Stored so that _execute can build each sub-command with the same profile.
			_profile = command.getProfile();

			// A nonzero result stops the report and is returned as is.
			int ret = _execute(InfoAction.class,"info");
			if (ret != 0) {
				return ret;
			}

			// Modules info exists only on Liferay 7; its refusal elsewhere does not stop the report.
			_execute(ModulesInfoAction.class,"modules-info");

			ret = _execute(ListPluginsAction.class,"list-plugins");
			if (ret != 0) {
				return ret;
			}

			ret = _execute(ListCustomizationsAction.class,"list-customizations");
			if (ret != 0) {
				return ret;
			}

			ret = _execute(ListCollisionsAction.class,"list-collisions");
			if (ret != 0) {
				return ret;
			}

			StringBuilder patchHistory = new StringBuilder(4);
			patchHistory.append("\r\n");
			patchHistory.append("Patch history:");
			patchHistory.append("\r\n");

			patchHistory.append(
				PatchUtil.readPatchHistory(ProductUtil.getProduct(), 
					_MAX_LINES));

			_log.info(patchHistory.toString());
		}
		finally {
			_resetConsoleLogger();
		}
		_log.info("The process is ready.");

		return 0;
	}

	/**
	 * Each action is created through its no-argument constructor and given a fresh Command of
	 * profile and command name, as if it came from the command line.
	 */
	private int _execute(
			Class<? extends PatchingAction> c, String name)
		throws Exception {
			_log.info("");
			_log.info("Executing "+ name+": ");
			_log.info("");
			PatchingAction action = c.newInstance();
			return action.run(
				new Command(new String[]{_profile, name}));
	}

	private void _redirectConsoleLogger(String fileName) {
		try {
			OutputUtil.setConsoleEnabled(false);

			Logger rootLogger = Logger.getRootLogger();

			Appender consoleAppender = 
				rootLogger.getAppender("CONSOLE");
			// Assumes the root logger has a CONSOLE appender with a LevelRangeFilter; any failure
			// is only logged at debug level, and the report continues.
			LevelRangeFilter filter = (LevelRangeFilter) 
				consoleAppender.getFilter();

			// Saved so that _resetConsoleLogger can restore it.
			_defaultLogMinLevel = filter.getLevelMin();
			filter.setLevelMin(Level.ERROR);

			// The message-only pattern keeps the file free of level and category prefixes.
			Layout layout = new PatternLayout("%m%n");
			FileAppender fileAppender = new FileAppender();

			fileAppender.setName("INFO-FILE");
			fileAppender.setLayout(layout);
			fileAppender.setFile(fileName);
			fileAppender.setThreshold(Level.INFO);

			// log4j opens the file only when activateOptions is called; without this call the
			// appender would not write.
			fileAppender.activateOptions();

			rootLogger.addAppender(fileAppender);
		}
		catch (Exception e) {
			_log.debug("Error while changing log level", e);
		}
	}

	private void _resetConsoleLogger() {

		try {
			OutputUtil.setConsoleEnabled(true);

			Logger rootLogger = Logger.getRootLogger();

			Appender consoleAppender = 
				rootLogger.getAppender("CONSOLE");
			LevelRangeFilter filter = (LevelRangeFilter) 
				consoleAppender.getFilter();;

			filter.setLevelMin(_defaultLogMinLevel);

			// Found by the name given in _redirectConsoleLogger and closed so the report file is
			// flushed and released.
			Appender fileAppender = rootLogger.getAppender("INFO-FILE");
			rootLogger.removeAppender(fileAppender);
			fileAppender.close();
		}
		catch (Exception e) {
			_log.debug("Error while changing log level", e);
		}
	}

	private static Logger _log = 
		Logger.getLogger(SupportInfoAction.class);


	private static final int _MAX_LINES = 10;

	private Level _defaultLogMinLevel;
	private String _profile;
}
