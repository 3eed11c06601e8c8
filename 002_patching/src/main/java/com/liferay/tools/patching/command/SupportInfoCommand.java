/*
 * Collects support output into one timestamped text file by running five other commands in turn
 * and then adding the patch history. While it runs, the console appender's minimum level is raised
 * to ERROR and a file appender at INFO is added, so the commands' info output goes to the file.
 * The finally block sets the console level back, re-enables progress output, and removes and
 * closes the file appender, even after an early return.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.file.ProgressPrinter;
import com.liferay.tools.patching.file.PatchResolver;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.SneakyThrows;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelRangeFilter;

public class SupportInfoCommand implements Command {

	private static Logger logger = Logger.getLogger(SupportInfoCommand.class);
	/**
	 * Console filter minimum saved before the change so the finally block can restore it.
	 */
	private Level originalLevel = null;
	/**
	 * Profile taken from the options and passed to every sub-command.
	 */
	private String profile;

	@SneakyThrows
	@Override
	public final int execute(com.liferay.tools.patching.Command options) {
		PatchingConfig.ensureLoaded();
		
		// Names are stamped to the second, so runs in different seconds write different files.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String dateString = dateFormatter.format(new Date());
		String outputFile = "patching-tool-support-info-" + dateString + ".txt";
		logger.info("Running patching tool info, modules-info, list-plugins, list-customizations, list-collisions and writing the output to " + outputFile + ".");
		// A failure while redirecting the logs is only logged at debug level, and the commands
		// still run.
		try {
			ProgressPrinter.setEnabled(false);
			Logger rootLogger = Logger.getRootLogger();
			Appender consoleAppender = rootLogger.getAppender("CONSOLE");
			// The cast expects the CONSOLE filter to be a LevelRangeFilter; if it is not, the
			// exception is caught below.
			LevelRangeFilter consoleFilter = (LevelRangeFilter)consoleAppender.getFilter();
			originalLevel = consoleFilter.getLevelMin();
			consoleFilter.setLevelMin(Level.ERROR);
			// The %m%n layout writes bare messages, one per line, with no level or time.
			PatternLayout layout = new PatternLayout("%m%n");
			FileAppender fileAppender = new FileAppender();
			fileAppender.setName("INFO-FILE");
			fileAppender.setLayout(layout);
			fileAppender.setFile(outputFile);
			fileAppender.setThreshold(Level.INFO);
			fileAppender.activateOptions();
			rootLogger.addAppender(fileAppender);
		}
		catch (Exception exception) {
			logger.debug("Error while changing log level", exception);
		}
		profile = options.getProfile();
		int result = 0;
		try {
			// Commands run in a fixed order, and the first nonzero result is returned at once,
			// skipping the rest and the final ready message.
			result = runSubCommand(InfoCommand.class, "info");
			if (result != 0) {
				return result;
			}
			result = runSubCommand(ModulesInfoCommand.class, "modules-info");
			if (result != 0) {
				return result;
			}
			result = runSubCommand(ListPatchInfoCommand.class, "list-plugins");
			if (result != 0) {
				return result;
			}
			result = runSubCommand(ListHooksCommand.class, "list-customizations");
			if (result != 0) {
				return result;
			}
			result = runSubCommand(ListCollisionsCommand.class, "list-collisions");
			if (result != 0) {
				return result;
			}
			StringBuilder stringBuilder = new StringBuilder(4);
			stringBuilder.append("\r\n");
			stringBuilder.append("Patch history:");
			stringBuilder.append("\r\n");
			// Adds what readHistoryTail returns for a count of 10, after a CRLF-separated heading.
			stringBuilder.append(PatchResolver.readHistoryTail(PatchUtils.getConfig(), 10));
			logger.info(stringBuilder.toString());
		}
		finally {
			try {
				ProgressPrinter.setEnabled(true);
				Logger rootLogger = Logger.getRootLogger();
				Appender consoleAppender = rootLogger.getAppender("CONSOLE");
				LevelRangeFilter consoleFilter = (LevelRangeFilter)consoleAppender.getFilter();
				consoleFilter.setLevelMin(originalLevel);
				Appender fileAppender = rootLogger.getAppender("INFO-FILE");
				rootLogger.removeAppender("INFO-FILE");
				if (fileAppender != null) {
					fileAppender.close();
				}
			}
			catch (Exception exception) {
				logger.debug("Error while changing log level", exception);
			}
		}
		logger.info("The process is ready.");
		return result;
	}

	@SneakyThrows
	private int runSubCommand(Class commandClass, String commandName) {
		Command command = null;
		logger.info("");
		logger.info("Executing " + commandName + ": ");
		logger.info("");
		
		command = (Command)commandClass.newInstance();
		// Each subcommand gets fresh options: this command's profile followed by the subcommand name.
		return command.execute(new com.liferay.tools.patching.Command(new String[]{this.profile, commandName}));
	}
}
