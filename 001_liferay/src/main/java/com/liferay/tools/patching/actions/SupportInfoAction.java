/*
 * Writes a support report to a timestamped text file by temporarily redirecting logging. The
 * console is limited to errors and a file appender captures INFO and above. The info,
 * list-plugins, list-customizations and list-collisions actions then run in order, followed by the
 * recent patch history. The first non-zero action status stops the sequence and is returned. The
 * finally block restores console logging and removes the file appender, even after an early return
 * or an exception.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.OSUtil;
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

    public int run(Command command) throws Exception {
        Configuration.failIfNotConfigured();

        OSUtil.setForceWriteCheck(false);

        SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ss");

        String date = dateFormat.format(new Date());

        // The timestamp has second resolution, so runs in different seconds write to different
        // files.
        String outputFile = "patching-tool-support-info-" + date + ".txt";

        // Logged before the redirect, so this message still reaches the console.
        _log.info(
            "Running patching tool info, list-plugins, list-customizations, " +
            "list-collisions and writing the output to " + outputFile + ".");

        _redirectConsoleLogger(outputFile);

        try {
            _profile = command.getProfile();

            int ret = _execute(InfoAction.class, "info");

            if (ret != 0) {
                return ret;
            }

            ret = _execute(ListPluginsAction.class, "list-plugins");

            if (ret != 0) {
                return ret;
            }

            ret = _execute(
                ListCustomizationsAction.class, "list-customizations");

            if (ret != 0) {
                return ret;
            }

            ret = _execute(ListCollisionsAction.class, "list-collisions");

            if (ret != 0) {
                return ret;
            }
        
            // The capacity argument only sizes the builder initially.
            StringBuilder patchHistory = new StringBuilder(4);
        
            patchHistory.append("\r\n");
        
            patchHistory.append("Patch history:");
        
            patchHistory.append("\r\n");
        
			patchHistory.append(PatchUtil.readPatchHistory(
					ProductUtil.getProduct(), _MAX_LINES));
		
			_log.info(patchHistory.toString());    

        }
        finally {
            _resetConsoleLogger();
        }

        _log.info("The log file is ready.");

        return 0;
    }

    /**
     * Creates the action through its no-argument constructor and runs it with a command built from
     * the saved profile and the action name.
     */
    private int _execute(Class<? extends PatchingAction> c, String name)
        throws Exception {

        _log.info("");
        _log.info("Executing " + name + ": ");
        _log.info("");

        PatchingAction action = c.newInstance();

        return action.run(new Command(new String[] {_profile, name}));
    }

    /**
     * Expects the root logger to have an appender named CONSOLE with a LevelRangeFilter. Its
     * previous minimum level is saved for _resetConsoleLogger before being raised to ERROR. Any
     * failure is only logged at debug level, leaving whatever steps had already run in effect.
     */
    private void _redirectConsoleLogger(String fileName) {
        try {
            OutputUtil.setConsoleEnabled(false);

            Logger rootLogger = Logger.getRootLogger();

            Appender consoleAppender = rootLogger.getAppender("CONSOLE");

            LevelRangeFilter filter = (LevelRangeFilter)
                consoleAppender.getFilter();

            _defaultLogMinLevel = filter.getLevelMin();

            filter.setLevelMin(Level.ERROR);

            // The "%m%n" pattern writes only the message and a line break, with no level or
            // timestamp.
            Layout layout = new PatternLayout("%m%n");

            FileAppender fileAppender = new FileAppender();

            fileAppender.setName("INFO-FILE");

            fileAppender.setLayout(layout);

            fileAppender.setFile(fileName);

            fileAppender.setThreshold(Level.INFO);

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

            Appender consoleAppender = rootLogger.getAppender("CONSOLE");

            LevelRangeFilter filter = (LevelRangeFilter)
                consoleAppender.getFilter();

            filter.setLevelMin(_defaultLogMinLevel);

            // The file appender is looked up by the name it was given during redirection. It is
            // removed and then closed only when it was found, so an unset appender is not closed.
            Appender fileAppender = rootLogger.getAppender("INFO-FILE");

            rootLogger.removeAppender(fileAppender);

            if (fileAppender != null) {
                fileAppender.close();
            }
        }
        catch (Exception e) {
            _log.debug("Error while changing log level", e);
        }
    }

    private static final int _MAX_LINES = 10;

    private static Logger _log = Logger.getLogger(SupportInfoAction.class);

    private Level _defaultLogMinLevel;
    private String _profile;

}
