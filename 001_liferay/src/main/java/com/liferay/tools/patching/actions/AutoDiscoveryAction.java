/*
 * Searches a directory tree for markers of a portal install and builds profile properties pointing
 * at it. In binary mode it collects every path prefix in front of WEB-INF/lib/portal-impl.jar as
 * war.path and every prefix in front of portal-service.jar as global.lib.path. In source mode it
 * needs exactly one prefix in front of PortalImpl.java and writes source.path. The text is written
 * only when the profile file does not exist yet and each binary list has one entry; otherwise it
 * is logged for the user to save, and the run returns 1.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.filter.FindingPortalSegmentsFileNameFilter;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AutoDiscoveryAction implements PatchingAction {

    public static final String DEPENDENCIES_INCLUDED_FILE = "portal-service.jar";
    public static final String SOURCE_INCLUDED_FILE = "portal-impl/src/com/liferay/portal/util/PortalImpl.java";
    public static final String PATCHING_DEFAULT_MODE = "binary";

    private static Logger _log =
            Logger.getLogger(AutoDiscoveryAction.class);

    public int run(Command command) throws Exception {
        OSUtil.setForceWriteCheck(false);
        String[] arguments = command.getParameters();

        String path = "../";
        String mode = PATCHING_DEFAULT_MODE;

        // One argument sets the directory and two set directory and mode; with none or more than
        // two the defaults "../" and binary stay, though only the empty case logs that.
        switch (arguments.length) {
            case 0:
                _log.info("Directory is not set in command line, using " + path);
                break;
            case 1:
                path = arguments[0];
                break;
            case 2:
                path = arguments[0];
                mode = arguments[1];
                break;
        }

        return _autoDiscovery(path, mode, command.getProfile());
    }

    /**
     * Returns 0 only when the configuration text was written to a new file; every other outcome
     * logs why and returns 1.
     */
    private static int _autoDiscovery(String path, String mode, String profileName) throws Exception {

        File directory = new File(path);
        if (!directory.exists()) {
            _log.warn("The selected directory doesn't exist: " + path);
            return 1;
        }

        _log.info("Auto discovery looks for portal segments. The selected directory is \"" + path + "\".");

        StringBuffer configuration = new StringBuffer();
        boolean configurationOk = false;
        boolean writeConfiguration = true;
        boolean writeSucceeded = false;

        // Resolved against the working directory, e.g. profile "default" gives default.properties.
        String propertiesFile = profileName + ".properties";

        // Maps each marker path to the list of prefixes found in front of it; the keys put here by
        // mode are the only ones _checkPath can match.
        Map<String, List<String>> includedFilesPaths = new HashMap<String, List<String>>();

        if (mode.equals("binary")) {
            includedFilesPaths.put("WEB-INF/lib/portal-impl.jar", new ArrayList<String>());
            includedFilesPaths.put(DEPENDENCIES_INCLUDED_FILE, new ArrayList<String>());

        } else if (mode.equals("source")) {
            includedFilesPaths.put(SOURCE_INCLUDED_FILE, new ArrayList<String>());
        } else {
            _log.warn("You can choose 'binary' or 'source' mode only.");
            return 1;
        }
        try {
            // Any exception from the walk aborts the run with 1 and nothing is written.
            _findPath(path, includedFilesPaths);
        } catch (Exception e) {

            _log.error("Problem finding paths: WEB-INF/lib/portal-impl.jar :: " + DEPENDENCIES_INCLUDED_FILE
                    + " :: " + SOURCE_INCLUDED_FILE,
                    e);

            return 1;
        }

        if (mode.equals("binary")) {
            // Both markers are required in binary mode; a missing one returns before any
            // configuration text is built.
            if (includedFilesPaths.get("WEB-INF/lib/portal-impl.jar").size() <= 0) {
                _log.warn("The " + "WEB-INF/lib/portal-impl.jar" + " has not been detected in the given directory tree.");
                return 1;
            }
            _log.debug("The " + "WEB-INF/lib/portal-impl.jar" + " has been detected for patching.");

            if (includedFilesPaths.get(DEPENDENCIES_INCLUDED_FILE).size() <= 0) {
                _log.warn("The " + DEPENDENCIES_INCLUDED_FILE + " has not been detected in the given directory tree.");
                return 1;
            }
            _log.debug("The " + DEPENDENCIES_INCLUDED_FILE + " has been detected for patching.");

            // Lists every candidate as its own property line, so the text shown to the user holds
            // all locations found.
            configuration.append("patching.mode=binary" + StringPool.LINE_SEPARATOR);
            List<String> explodedWars = includedFilesPaths.get("WEB-INF/lib/portal-impl.jar");
            for (String explodedPath : explodedWars) {
                configuration.append("war.path=" + explodedPath + StringPool.LINE_SEPARATOR);
            }
            List<String> globalClasspaths = includedFilesPaths.get(DEPENDENCIES_INCLUDED_FILE);
            for (String globalPath : globalClasspaths) {
                configuration.append("global.lib.path=" + globalPath + StringPool.LINE_SEPARATOR);
            }

            // Always true here, since the emptiness checks above already returned; with two WARs
            // or two global libraries the text is only logged, not written.
            if (globalClasspaths.size() > 0) {
                configurationOk = true;

                // Several candidate locations: let the user pick one instead of writing them all
                if (explodedWars.size() > 1 || globalClasspaths.size() > 1) {
                    _log.info("The system found more possible locations. Please include only one line per property " +
                            "in your configuration. " +
                            "If you need to patch more Liferay instances, please use profiles.");
                    writeConfiguration = false;
                }
            }
        }

        // In source mode the binary block was skipped, so configurationOk is still false and this
        // branch always runs for source.
        if (mode.equals("source") && !configurationOk) {
            List<String> sourceFiles = includedFilesPaths.get(SOURCE_INCLUDED_FILE);

            if (sourceFiles == null || sourceFiles.size() <= 0) {
                _log.error("The " + SOURCE_INCLUDED_FILE + " has not been detected in the given directory tree.");
                return 1;
            }

            _log.debug("The " + SOURCE_INCLUDED_FILE + " has been detected for patching.");

            // Unlike binary mode, several source trees are an error rather than a listing for the
            // user to pick from.
            if ((sourceFiles.size() != 1)) {
                _log.error("Multiple sources are found, please specify a path which contains only one source folder.");
                return 1;
            }

            configurationOk = true;
            writeConfiguration = true;

            configuration.append("patching.mode=source" + StringPool.LINE_SEPARATOR);
            configuration.append("source.path=" + sourceFiles.get(0) + StringPool.LINE_SEPARATOR);
        }

        if (configurationOk) {
            if (writeConfiguration) {
                File output = new File(propertiesFile);
                // An existing profile file is never overwritten; writeSucceeded stays false and
                // the text is logged below instead, returning 1.
                if (!output.exists()) {
                    try {
                        FileOutputStream fos = new FileOutputStream(output);
                        try {
                            // getBytes encodes with the platform default charset.
                            fos.write(configuration.toString().getBytes());
                        } finally {
                            fos.close();
                        }
                        writeSucceeded = true;
                        _log.info("Configuration has been written into the " + propertiesFile);

                    } catch (Exception e) {
                        _log.error("Problem writing configuration to file: " + propertiesFile + ".", e);
                        return 1;
                    }
                }
            }

            // If the configuration was not written, show it so the user can save it manually
            if (!writeSucceeded) {
                _log.warn("The configuration hasn't been saved. Please save this to the " + propertiesFile
                        + " file:");
                _log.warn(configuration);
                _log.warn("The configuration hasn't been saved. Please save this to the " + propertiesFile
                        + " file.");
                return 1;
            }

            return 0;
        } else {
            _log.error("Auto discovery has not succeeded. Please specify a directory which contains Liferay binaries "
                    + "or sources.");
            return 1;
        }

    }

    /**
     * For each key the path ends with, adds the part in front of it; e.g.
     * "../webapps/ROOT/WEB-INF/lib/portal-impl.jar" adds "../webapps/ROOT/" under the portal-impl
     * key. One path may match several keys.
     */
    private static void _checkPath(String filePath, Map<String, List<String>> matches)
            throws IOException {

        for (Map.Entry<String, List<String>> matchEntry : matches.entrySet()) {
            if (filePath.endsWith(matchEntry.getKey())) {
                matchEntry.getValue().add(filePath.substring(0, filePath.length() - matchEntry.getKey().length()));
            }
        }

    }

    /**
     * Depth-first walk from fileName: each child accepted by the filter is checked against the
     * keys and, if it is a directory, searched in turn.
     */
    private static void _findPath(String fileName, Map<String, List<String>> matches)
            throws IOException {

        File file = new File(fileName);
        // list() returns null for an unreadable directory or a non-directory, so that case is
        // logged and skipped instead of iterated.
        if (file.list() == null) {
            _log.warn("You do not have permission to read the contents of directory: " + fileName);
            return;
        }
        for (String child : file.list(new FindingPortalSegmentsFileNameFilter())) {
            String childFileName = StringUtil.concatPathSeparator(fileName) + child;
            _checkPath(childFileName, matches);

            File childFile = new File(childFileName);
            if (childFile.isDirectory()) {
                _findPath(childFileName, matches);
            }
        }
    }

}
