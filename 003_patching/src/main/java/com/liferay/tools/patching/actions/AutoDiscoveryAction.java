/*
 * Walks a directory tree looking for known marker files to find where a portal installation's
 * parts live, and writes them as key=value lines into the profile's properties file. run parses
 * and checks the arguments. autoDiscovery then fills a map from marker suffix to the directory
 * prefixes found by _findPaths. findBinaryIncludedFiles or findSourceIncludedFile turns that map
 * into property lines, and binary mode adds liferay.home lines. All steps append to one shared
 * StringBuffer in that order, and later steps read war.path back from it to get the build number.
 * Failures map to numeric return codes, and the gathered lines are logged so the user can save
 * them by hand.
 */
package com.liferay.tools.patching.actions;

import com.liferay.patching.tool.filter.FindingPortalSegmentsFileNameFilter;
import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.AmbiguousConfigurationException;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.util.AllFilenameFilter;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

/**
 * Looks for portal segments in the given directory tree and generates the
 * profile's properties file if needed.
 * The files will be looked for according to various markers.
 *
 * @see       FindingPortalSegmentsFileNameFilter
 *
 */
public class AutoDiscoveryAction implements PatchingAction {

	@Override
	public int run(Command command) throws Exception {
		String[] arguments = command.getParameters();

		String path = "../";
		String mode = _PATCHING_DEFAULT_MODE;

		// Zero arguments keep the defaults, one sets the directory, and two set directory and
		// mode. Three or more return 1 before anything is read.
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
		default:
			_log.error(
				"Inadequate argument(s) for the auto-discovery command.");
			_log.info("Please run 'help auto-discovery' command for the usage.");
			return 1;
		}

		// The path is normalized through StringUtil before it is checked and used as the root of
		// every walk.
		path = StringUtil.replaceDoubleSlashesWithSlahes(
			StringUtil.pathNormalizeToUnix(path));

		// A missing directory or a mode other than binary or source ends the command with 2.
		// _verifyParameters has already logged the reason.
		try {
			_verifyParameters(path, mode);
		}
		catch (ConfigurationException ce) {
			return 2;
		}

		return autoDiscovery(path, mode, command);
	}

	/**
	 * Executes the auto-discovery of portal segments.
	 *
	 * @param      path    >>Absolute or relative path of the directory
	 *                     including your portal segments.
	 * @param      mode    >>binary or source
	 * @return     0       >>no error
	 *             3       >>ambiguous configuration
	 *             4       >>configuration cannot be determined
	 *             5       >>the Liferay home marker file cannot be found
	 *             6       >>problem with writing the properties file
	 *             7       >>configuration already exists
	 *
	 */
	protected static int autoDiscovery(String path, String mode, Command command)
		throws Exception {

		_log.info(
			"Auto discovery looks for portal segments. The selected " +
				"directory is \"" + new File(path).getCanonicalPath() + "\".");

		// Only "source" switches binary mode off. Mode is already limited to binary or source, so
		// this agrees with the keys _addIncludedFiles registers for the same mode.
		boolean binaryMode = true;

		if (mode.equals("source")) {
			binaryMode = false;
		}

		StringBuffer configuration = new StringBuffer();
		// The file is named after the profile and resolved against the working directory; for
		// example, profile "default" gives default.properties.
		String propertiesFileName = command.getProfile() + ".properties";

		Map<String, List<String>> includedFilesPaths = new HashMap<>();

		_addIncludedFiles(path, mode, includedFilesPaths);

		try {
			if (binaryMode) {
				findBinaryIncludedFiles(configuration, includedFilesPaths);
			}
			else {
				findSourceIncludedFile(configuration, includedFilesPaths);
			}
		}
		catch (AmbiguousConfigurationException ace) {
			_log.warn(
				"The system found more possible locations. Please include " +
					"only one line per property in your configuration. If you " +
						"need to patch more Liferay instances, please use " +
							"profiles.");
			_displayConfigurationWarning(configuration, propertiesFileName);
			return 3;
		}
		catch (ConfigurationException ce) {
			_log.error(ce.getMessage());
			_log.error(
				"Auto discovery has not succeeded. Please specify a " +
					"directory which contains Liferay binaries or sources.");

			return 4;
		}

		// The marker search reads war.path back out of configuration, so it must run after
		// findBinaryIncludedFiles has appended it.
		if (binaryMode) {
			try {
				findLiferayHomeMarkerFile(configuration, path);
			}
			catch (Exception e) {
				// Configuration problems show the partial configuration, which may hold a
				// liferay.home placeholder. An IOException from the walk is only logged at debug
				// level. Both cases return 5.
				if (e instanceof AmbiguousConfigurationException ||
					e instanceof ConfigurationException) {

					_log.warn(e.getMessage());

					_displayConfigurationWarning(
						configuration, propertiesFileName);
				}
				else {
					_log.debug(e, e);
				}

				return 5;
			}
		}

		TFile propertiesFile = new TFile(propertiesFileName);

		// An existing file is never overwritten: the new lines are only logged, and 7 is returned.
		if (!propertiesFile.exists()) {
			try {
				FileUtil.write(propertiesFile, configuration.toString());

				_log.info(
					"Configuration has been written into the " +
						propertiesFileName + ":" + "\n");

				_log.info(configuration.toString());
			}
			catch (Exception e) {
				_log.error(
					"Problem writing configuration to file: " +
						propertiesFileName + ".",
					e);

				_displayConfigurationWarning(
					configuration, propertiesFileName);

				return 6;
			}
		}
		else {
			_log.warn(
				"Configuration file already exists: " + propertiesFileName);
			_displayConfigurationWarning(configuration, propertiesFileName);

			return 7;
		}

		return 0;
	}

	/**
	 * Looks for portal segments in the given directory tree for binary
	 * patching.
	 *
	 * @param      configuration       >>the properties file configuration in
	 *                                 StringBuffer format
	 * @param      includedFilesPaths  >>the Map of the included portal
	 *                                 segments which need to be included for
	 *                                 the detection
	 * @return     configurationOk     >>true or false
	 *
	 */
	protected static boolean findBinaryIncludedFiles(
		StringBuffer configuration,
		Map<String, List<String>> includedFilesPaths)
		throws AmbiguousConfigurationException, ConfigurationException {

		// Expects all three binary keys to be present in the map, as _addIncludedFiles puts them
		// in binary mode. A missing key would make get(...).size() throw.
		boolean configurationOk = false;

		if (includedFilesPaths.get(
				_BINARY_INCLUDED_FILE).size() > 0) {

			_log.debug(
				"The " + _BINARY_INCLUDED_FILE +
					" has been detected for patching.");

			if ((includedFilesPaths.get(_DEPENDENCIES_INCLUDED_FILE_LR7).
					size() > 0) ||
				(includedFilesPaths.get(_DEPENDENCIES_INCLUDED_FILE).
					size() > 0)) {

				// portal-kernel.jar wins when both jars are found. portal-service.jar is used only
				// when no portal-kernel.jar was seen.
				String kernelFile = _DEPENDENCIES_INCLUDED_FILE;

				if (includedFilesPaths.get(_DEPENDENCIES_INCLUDED_FILE_LR7).
					size() > 0) {

					kernelFile = _DEPENDENCIES_INCLUDED_FILE_LR7;
				}

				_log.debug(
					"The " + kernelFile + " has been detected for " +
						"patching.");

				// Every candidate path is appended before the ambiguity check, so the warning
				// shown by autoDiscovery lists all of them for the user to prune.
				configuration.append(
					"patching.mode=binary" + StringPool.LINE_SEPARATOR);

				List<String> explodedWars = includedFilesPaths.get(
					_BINARY_INCLUDED_FILE);

				for (String explodedPath : explodedWars) {
					configuration.append(
						"war.path=" + explodedPath + StringPool.LINE_SEPARATOR);
				}

				List<String> globalClasspaths = includedFilesPaths.get(
					kernelFile);

				for (String globalPath : globalClasspaths) {
					configuration.append(
						"global.lib.path=" + globalPath + StringPool.LINE_SEPARATOR);
				}

				if (globalClasspaths.size() > 0) {
					configurationOk = true;

					// For example, two exploded portal WARs and one kernel jar directory give two
					// war.path lines and then an AmbiguousConfigurationException.
					if ((explodedWars.size() > 1) ||
						(globalClasspaths.size() > 1)) {

						throw new AmbiguousConfigurationException();
					}
				}
			}
			else {
				throw new ConfigurationException(
					"Neither " + _DEPENDENCIES_INCLUDED_FILE + " nor " +
						_DEPENDENCIES_INCLUDED_FILE_LR7 + " has been " +
							"detected in the given directory tree.");
			}
		}
		else {
			throw new ConfigurationException(
				"The " + _BINARY_INCLUDED_FILE + " has not been " +
					"detected in the given directory tree.");
		}

		return configurationOk;
	}

	/**
	 * Looks for portal segments in the given directory tree for source
	 * patching.
	 *
	 * @param      configuration       >>The current properties file
	 *                                 configuration in StringBuffer format
	 * @param      includedFilesPaths  >>The Map of the included portal
	 *                                 segments which need to be included for
	 *                                 the detection
	 * @return     configurationOk     >>true or false
	 *
	 */
	protected static boolean findSourceIncludedFile(
		StringBuffer configuration,
		Map<String, List<String>> includedFilesPaths)
		throws AmbiguousConfigurationException, ConfigurationException {

		boolean configurationOk = false;

		List<String> sourceFiles = includedFilesPaths.get(_SOURCE_INCLUDED_FILE);

		// A null list means the source key was never registered. Both null and empty count as not
		// found.
		if ((sourceFiles == null) || (sourceFiles.size() <= 0)) {
			throw new ConfigurationException(
				"The " + _SOURCE_INCLUDED_FILE + " has not been detected in " +
					"the given directory tree.");
		}

		_log.debug(
			"The " + _SOURCE_INCLUDED_FILE + " has been detected for " +
				"patching.");

		// Exactly one source tree is accepted. With two or more, nothing is appended and the
		// exception lists no candidates.
		if (sourceFiles.size() == 1) {
			configurationOk = true;

			configuration.append(
				"patching.mode=source" + StringPool.LINE_SEPARATOR);

			configuration.append(
				"source.path=" + sourceFiles.get(0) +
					StringPool.LINE_SEPARATOR);
		}
		else {
			throw new AmbiguousConfigurationException();
		}

		return configurationOk;
	}

	/**
	 * Looks for the Liferay home marker file (.liferay-home) in the given
	 * directory tree when the portal build number is at least 7000.
	 * If a path includes more than one marker file, the AmbiguousConfigurationException
	 * will be thrown.
	 *
	 * @param      configuration  >>The current properties file
	 *                            configuration in StringBuffer format
	 * @param      path           >>Absolute or relative path of the directory
	 *                            including your portal segments
	 *
	 */
	protected static void findLiferayHomeMarkerFile(
			StringBuffer configuration, String path)
		throws AmbiguousConfigurationException, ConfigurationException,
			IOException {

		// The build number comes from the war.path already in configuration. Zero means it could
		// not be read, and builds below 7000 get no liferay.home, so both cases skip the walk and
		// append nothing.
		int portalBuildNumber = getPortalBuildNumber(configuration);

		if (portalBuildNumber == 0) {
			_log.warn(
				"Couldn't determine the portal version, Liferay home detection " +
					"will be skipped");
		}
		else if (portalBuildNumber >= 7000) {
			_log.debug(
				"Liferay Portal Build Number: " + String.valueOf(portalBuildNumber));

			Map<String, List<String>> includedFilesPaths = new HashMap<>();

			includedFilesPaths.put(_LIFERAY_HOME_MARKER_FILE, new ArrayList<>());

			try {
				// The accept-all filter walks the whole tree, not only the directories the default
				// filter lets through.
				_findPaths(path, includedFilesPaths, _ACCEPT_ALL_FILENAME_FILTER);
			}
			catch (IOException ioe) {
				_log.error(
					"Problem finding path: " + _LIFERAY_HOME_MARKER_FILE, ioe);

				throw ioe;
			}

			// Each entry is the directory holding .liferay-home, with its trailing separator; for
			// example, /opt/liferay/.liferay-home yields /opt/liferay/.
			List<String> files = includedFilesPaths.get(_LIFERAY_HOME_MARKER_FILE);

			if ((files == null) || (files.size() <= 0)) {
				// A placeholder line is appended before throwing, so the configuration shown to
				// the user still has a liferay.home key to fill in.
				configuration.append(
					"liferay.home=" + _ENTER_MANUALLY +
						StringPool.LINE_SEPARATOR);

				throw new ConfigurationException(
					"The " + _LIFERAY_HOME_MARKER_FILE + " has not been detected in " +
						"the given directory tree.");
			}

			_log.debug("The " + _LIFERAY_HOME_MARKER_FILE + " has been detected.");

			for (int i = 0; i < files.size(); i++) {
				configuration.append(
					"liferay.home=" + files.get(i) + StringPool.LINE_SEPARATOR);
			}

			if (files.size() > 1) {
				throw new AmbiguousConfigurationException(
					"The system found more possible locations. Please " +
						"include only one line per property in your " +
							"configuration. If you need to patch more " +
								"Liferay instances, please use profiles.");
			}
		}
	}

	/**
	 * Adds the three module.framework.* lines for builds of 7000 and above, using the same
	 * war.path-based build number as the marker search, so it too must run after the binary lines
	 * are in configuration. On a detection failure the exception message, which is the property
	 * text with placeholders for missing keys, is appended and the whole configuration is shown.
	 * The exception is then rethrown; other exception types are rethrown without appending.
	 */
	protected static void findModuleIncludedFiles(
			String path, StringBuffer configuration, String propertiesFileName)
		throws Exception {

		int portalBuildNumber = getPortalBuildNumber(configuration);

		if (portalBuildNumber == 0) {
			_log.warn(
				"Couldn't determine the portal version, module framework " +
					"detection will be skipped");
		}
		else if (portalBuildNumber >= 7000) {
			_log.debug(
				"Liferay Portal Build Number: " + String.valueOf(portalBuildNumber));

			String OSGiDirectories = "";

			try {
				OSGiDirectories = _findOSGiDirectories(path);
			}
			catch (Exception e) {
				_log.warn("Module framework directories cannot be determined.");

				_log.error(
					"Auto discovery has not succeeded. Please specify the " +
						"OSGi directories manually.");

				if (e instanceof AmbiguousConfigurationException) {
					_log.warn(
						"The system found more possible locations. Please include " +
							"only one line per property in your configuration. If you " +
								"need to patch more Liferay instances, please use " +
									"profiles.");

					configuration.append(e.getMessage());
				}
				else if (e instanceof ConfigurationException) {
					configuration.append(e.getMessage());
				}

				_displayConfigurationWarning(
					configuration, propertiesFileName);

				throw e;
			}

			configuration.append(OSGiDirectories);
		}
	}

	/**
	 * Gives usable product version
	 *
	 * @param      configuration        >>The current properties file
	 *                                 configuration in StringBuffer format
	 * @return int portalBuildNumber    >>Calculated product version as int
	 *
	 */
	protected static int getPortalBuildNumber(
		StringBuffer configuration) {

		// Every failure yields 0 rather than an exception. A parse error leaves the Properties
		// null, so _getProperty throws and the generic catch keeps 0. A missing war.path reaches
		// _getPortalBuildNumber as null, and string concatenation there turns it into the text
		// "null".
		Properties configurationProperty = null;
		int portalBuildNumber = 0;

		try {
			configurationProperty = StringUtil.parsePropertiesString(
					configuration.toString());
		}
		catch (Exception e1) {
			_log.debug(e1, e1);
		}

		try {
			portalBuildNumber = _getPortalBuildNumber(
				_getProperty(configurationProperty, "war.path"));
		}
		catch (ConfigurationException ce) {
			_log.warn(ce.getMessage());
		}
		catch (Exception e) {
			// Any other failure leaves the build number at 0
		}

		return portalBuildNumber;
	}

	/**
	 * Registers the marker suffixes for the mode, each with an empty list, then walks the tree
	 * once so _checkPath fills every list in a single pass. Only "binary" gets the three binary
	 * keys; any other mode gets the source key.
	 */
	private static void _addIncludedFiles(
			String path, String mode, Map<String, List<String>> includedFilesPaths)
		throws Exception {

		if (mode.equals("binary")) {
			includedFilesPaths.put(
				_BINARY_INCLUDED_FILE, new ArrayList<>());
			includedFilesPaths.put(
				_DEPENDENCIES_INCLUDED_FILE, new ArrayList<>());
			includedFilesPaths.put(
				_DEPENDENCIES_INCLUDED_FILE_LR7, new ArrayList<>());
		}
		else {
			includedFilesPaths.put(_SOURCE_INCLUDED_FILE, new ArrayList<>());
		}

		try {
			_findPaths(path, includedFilesPaths, _DEFAULT_FILENAME_FILTER);
		}
		catch (Exception e) {
			_log.error(
				"Problem finding paths: " + _BINARY_INCLUDED_FILE +
					" :: " + _DEPENDENCIES_INCLUDED_FILE + "|" +
						_DEPENDENCIES_INCLUDED_FILE_LR7 + " :: " +
								_SOURCE_INCLUDED_FILE, e);

			throw e;
		}
	}

	/**
	 * Tests the path against every registered suffix, so one path can land in several lists. The
	 * stored value is the path with the suffix cut off; for example,
	 * /opt/tomcat/webapps/ROOT/WEB-INF/lib/portal-impl.jar with key WEB-INF/lib/portal-impl.jar
	 * stores /opt/tomcat/webapps/ROOT/.
	 */
	private static void _checkPath(
		String filePath, Map<String, List<String>> matches)
		throws IOException {

		for (Map.Entry<String, List<String>> matchEntry : matches.entrySet()) {
			if (filePath.endsWith(matchEntry.getKey())) {
				matchEntry.getValue().add(
					filePath.substring(
					0, filePath.length() -
					matchEntry.getKey().length()));
			}
		}
	}

	/**
	 * Called on the failure paths that already hold lines worth keeping, so the user can copy the
	 * configuration by hand.
	 */
	private static void _displayConfigurationWarning(
		StringBuffer configuration, String propertiesFile) {

		_log.info("\nConfiguration:");
		_log.info(configuration.toString());

		_log.warn(
			"The configuration hasn't been saved. Please save this to the " +
				propertiesFile + " file.");
	}

	/**
	 * Finds the six OSGi jar names in one walk and turns their directories into module.framework.*
	 * lines. It then checks that each of the three keys occurs exactly once in that text.
	 */
	private static String _findOSGiDirectories(String path)
		throws ConfigurationException, AmbiguousConfigurationException,
			Exception{

		Map<String, List<String>> includedFilesPaths = new HashMap<>();

		_includeOSGiFiles(includedFilesPaths);

		_findPaths(path, includedFilesPaths, _DEFAULT_FILENAME_FILTER);

		String OSGiDirectories = _getOSGiDirectories(includedFilesPaths);

		boolean hasMissingModuleKey = false;
		boolean hasAmbiguousModuleKeys = false;

		StringBuilder sb = new StringBuilder();

		sb.append(OSGiDirectories);

		for (String moduleKey : _MODULE_KEYS) {
			// Each key is compiled as a regular expression, so its dots match any character.
			// Counting find() hits gives how many lines mention the key.
			Pattern p = Pattern.compile(moduleKey);
			Matcher m = p.matcher(OSGiDirectories);

			int count = 0;

			while (m.find()) {
				count ++;
			}

			// A missing key gets a placeholder line in the exception text only. The returned
			// string is left unchanged.
			if (count == 0) {
				if (!hasMissingModuleKey) {
					hasMissingModuleKey = true;
				}

				_log.error(
					"  * " + moduleKey + " property cannot be " +
						"determined in the given " + "directory tree.");

				sb.append(moduleKey);
				sb.append("=");
				sb.append(_ENTER_MANUALLY);
				sb.append(StringPool.LINE_SEPARATOR);
			}
			else if (count > 1) {
				if (!hasAmbiguousModuleKeys) {
					hasAmbiguousModuleKeys = true;
				}
			}
		}

		// Missing keys are checked first, so when keys are both missing and repeated, the
		// ConfigurationException wins. Both exceptions carry the full property text as their
		// message, which findModuleIncludedFiles appends to the configuration.
		if (hasMissingModuleKey) {
			throw new ConfigurationException(sb.toString());
		}

		if (hasAmbiguousModuleKeys) {
			throw new AmbiguousConfigurationException(sb.toString());
		}

		return OSGiDirectories;
	}

	/**
	 * Recursive depth-first walk. The filter applies to every name, so a directory it rejects is
	 * neither matched nor descended into.
	 */
	private static void _findPaths(
			String path, Map<String, List<String>> matches, FilenameFilter fnf)
		throws IOException {

		File file = new File(path);

		// list() returns null when the path is not a readable directory. The walk then skips that
		// branch with a warning instead of failing.
		if (file.list() == null) {
			_log.warn(
				"You do not have permission to read the contents of " +
					"directory: " + path);

			return;
		}

		for (String child : file.list(fnf)) {
			String childFileName =
				StringUtil.concatPathSeparator(path) + child;

			_checkPath(childFileName, matches);

			File childFile = new File(childFileName);

			// Symbolic links to directories are not followed, which keeps link cycles from
			// recursing forever.
			if (childFile.isDirectory() &&
				!Files.isSymbolicLink(childFile.toPath())) {

				_findPaths(childFileName, matches, fnf);
			}
		}
	}

	/**
	 * Builds one property line per found directory, normalizing each path so
	 * _getOSGiDirectoryProperty can split on "/". The HashMap's iteration order decides the line
	 * order before StringUtil.removeRedundantLines runs.
	 */
	private static String _getOSGiDirectories(
		Map<String, List<String>> includedFilesPaths) {

		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, List<String>> entry :
				includedFilesPaths.entrySet()) {

			if (entry.getValue().size() > 0) {
				for (String path : entry.getValue()) {
					sb.append(
						_getOSGiDirectoryProperty(
							entry.getKey(), StringUtil.pathNormalizeToUnix(path)));
					sb.append(StringPool.LINE_SEPARATOR);
				}
			}
		}

		return StringUtil.removeRedundantLines(
				sb.toString(), StringPool.LINE_SEPARATOR);
	}

	private static String _getOSGiDirectoryProperty(
		String OSGiDependency, String path) {

		// Core jars give the parent of their directory. For example, /opt/liferay/osgi/core/ loses
		// its trailing "/", is cut at the last "/", and becomes
		// module.framework.base.path=/opt/liferay/osgi/.
		if (OSGiDependency.equals(OSGI_CORE_FILES[0]) ||
			OSGiDependency.equals(OSGI_CORE_FILES[1])) {

			// The base.path is removing the last directory which includes
			// portal segments

			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}

			int pos = path.lastIndexOf("/");

			String moduleBase = "";

			// Without any "/", moduleBase stays empty and the method falls through to return "".
			if (pos > -1) {
				moduleBase = path.substring(0, pos + 1);
			}

			if (!moduleBase.equals("")) {
				return "module.framework.base.path=" + moduleBase;
			}
		}
		else if (OSGiDependency.equals(OSGI_MODULES_FILES[0]) ||
				OSGiDependency.equals(OSGI_MODULES_FILES[1])) {

			 return "module.framework.modules.path=" + path;
		}
		else if (OSGiDependency.equals(OSGI_PORTAL_LIB_FILES[0]) ||
				 OSGiDependency.equals(OSGI_PORTAL_LIB_FILES[1])) {

			return "module.framework.portal.path=" + path;
		}

		// Unrecognized names, and core paths with no "/", give an empty string, which the caller
		// still follows with a line separator.
		return "";
	}

	private static int _getPortalBuildNumber(String portalWarPath)
		throws Exception {

		// The TrueVFS TFile addresses the manifest inside portal-impl.jar as if the jar were a
		// directory.
		TFile manifestFile = new TFile(
				portalWarPath + "/WEB-INF/lib/portal-impl.jar/" + "META-INF/MANIFEST.MF");

		if (!manifestFile.exists()) {
			throw new ConfigurationException(
				"Couldn't find the portal-impl.jar. " +
					"Please check the configuration.");
		}

		Map<String, String> manifest = FileUtil.getManifestMap(manifestFile);

		String mfBuildNumber = manifest.get("Liferay-Portal-Parent-Build-Number");

		// Fall back to the plain build number

		if (StringUtil.isNull(mfBuildNumber)) {
			mfBuildNumber = manifest.get("Liferay-Portal-Build-Number");
		}

		if (StringUtil.isNull(mfBuildNumber)) {
			throw new ConfigurationException("Unknown product version.");
		}

		// A non-numeric value throws NumberFormatException, which getPortalBuildNumber turns into
		// 0.
		return Integer.parseInt(mfBuildNumber);
	}

	/**
	 * Trims the value so stray whitespace cannot break the path built from it. A null Properties
	 * makes this throw, which getPortalBuildNumber catches.
	 */
	private static String _getProperty(Properties properties, String property) {
		String value = properties.getProperty(property);

		if (value != null) {
			value = value.trim();
		}

		return value;
	}

	/**
	 * Each of the six jar names becomes its own key. _getOSGiDirectoryProperty maps both names of
	 * a group to the same property.
	 */
	private static void _includeOSGiFiles(
		Map<String, List<String>> includedFilesPaths) {

		for (String file : OSGI_CORE_FILES) {
			includedFilesPaths.put(file, new ArrayList<>());
		}

		for (String file : OSGI_MODULES_FILES) {
			includedFilesPaths.put(file, new ArrayList<>());
		}

		for (String file : OSGI_PORTAL_LIB_FILES) {
			includedFilesPaths.put(file, new ArrayList<>());
		}
	}

	/**
	 * Logs the reason itself and throws a ConfigurationException without a message, which run maps
	 * to return code 2.
	 */
	private static void _verifyParameters(String path, String mode)
		throws ConfigurationException {

		if (!FileUtil.folderExists(path)) {
			_log.error("The selected directory doesn't exist: " + path);

			throw new ConfigurationException();
		}

		if (!mode.equals("binary") && !mode.equals("source")) {
			_log.error("You can choose 'binary' or 'source' mode only.");

			throw new ConfigurationException();
		}
	}

	/**
	 * Used only for the .liferay-home walk.
	 */
	private static final FilenameFilter _ACCEPT_ALL_FILENAME_FILTER =
	   new AllFilenameFilter();
	private static final String _BINARY_INCLUDED_FILE =
		"WEB-INF/lib/portal-impl.jar";
	/**
	 * Used for the portal-segment and OSGi walks. It decides which names are matched and which
	 * directories are entered.
	 */
	private static final FilenameFilter _DEFAULT_FILENAME_FILTER =
	   new FindingPortalSegmentsFileNameFilter();
	private static final String _DEPENDENCIES_INCLUDED_FILE =
		"portal-service.jar";
	private static final String _DEPENDENCIES_INCLUDED_FILE_LR7 =
		"portal-kernel.jar";
	/**
	 * Written in place of a value that could not be detected, so the user sees which keys to fill
	 * in.
	 */
	private static final String _ENTER_MANUALLY = "[please enter manually]";
	private static final String _LIFERAY_HOME_MARKER_FILE =
		".liferay-home";
	/**
	 * Read as regular expressions in _findOSGiDirectories. Each must appear in exactly one
	 * generated line.
	 */
	private static final String[] _MODULE_KEYS =
		{
			"module.framework.base.path",
			"module.framework.modules.path",
			"module.framework.portal.path"
		};
	private static final String _PATCHING_DEFAULT_MODE = "binary";
	private static final String _SOURCE_INCLUDED_FILE =
		"portal-impl/src/com/liferay/portal/util/PortalImpl.java";

	private static Logger _log =
		Logger.getLogger(AutoDiscoveryAction.class);

	/**
	 * Both core jars map to module.framework.base.path, the parent of the directory that holds
	 * them.
	 */
	public static final String[] OSGI_CORE_FILES =
		{
			"org.eclipse.osgi.jar",
			"com.liferay.portal.bootstrap.jar"
		};
	public static final String[] OSGI_MODULES_FILES =
		{
			"com.liferay.configuration.admin.web.jar",
			"com.liferay.frontend.taglib.jar"
		};
	public static final String[] OSGI_PORTAL_LIB_FILES =
		{
			"com.liferay.portal.lock.api.jar",
			"com.liferay.portal.search.jar"
		};

}
