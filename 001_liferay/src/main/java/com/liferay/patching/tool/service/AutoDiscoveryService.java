/*
 * Scans a directory tree for Liferay portal segments and turns the findings into a profile
 * properties file. doAutoDiscovery records where portal-impl.jar and portal-kernel.jar sit, lets
 * _updateContext choose the portal-impl.jar location, fills war.path and global.lib.path, then
 * reads the manifest build number to decide whether to look for .liferay-home. Every search walks
 * the tree through _findPaths and _checkPath, collecting the directory in front of each matched
 * suffix. On any failure the gathered properties are printed for manual saving and the exception
 * is rethrown.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.error.AmbiguousConfigurationException;
import com.liferay.patching.tool.error.ConfigurationException;
import com.liferay.patching.tool.filter.AllFilenameFilter;
import com.liferay.patching.tool.filter.FindingPortalSegmentsFileNameFilter;
import com.liferay.patching.tool.util.PathUtil;
import com.liferay.patching.tool.util.PropertiesUtil;
import com.liferay.patching.tool.util.StringBundler;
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
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The purpose of this service is to support an easy, out-of-the box
 * configuration experience for the user.
 *
 */
public class AutoDiscoveryService {

	/**
	 * Returns the discovered properties and writes them to the profile file in the working
	 * directory. The steps depend on their order: findLiferayHomeMarkerFile needs the war.path set
	 * by findBinaryIncludedFiles.
	 */
	public Properties doAutoDiscovery(String path, Context ctx) {
		String selectedDirectory = null;

		try {
			// The canonical form is only used in messages, and every search below walks path
			// exactly as given.
			selectedDirectory = new File(path).getCanonicalPath();

		} catch (IOException ioe) {
			_log.debug(ioe, ioe);

			throw new ConfigurationException("Cannot access " + path);
		}

		_log.info(
			"Auto discovery looks for portal segments. The selected directory " +
				"is \"" + selectedDirectory + "\"");

		Properties props = new Properties();

		String propertiesFileName = ctx.getProfile() + ".properties";

		// String, List<String> -> files, filepaths

		Map<String, List<String>> includedFilesPaths = new HashMap<>();

		_addIncludedFiles(path, includedFilesPaths);

		// Must run before findBinaryIncludedFiles, because that method uses the portal impl path
		// set here as its map key.
		_updateContext(ctx, includedFilesPaths);

		try {
			findBinaryIncludedFiles(props, includedFilesPaths, ctx);
		} catch (AmbiguousConfigurationException ace) {
			_log.warn(
				"The system found more possible locations. Please include " +
					"only one line per property in your configuration. If " +
						"you need to patch more Liferay instances, please " +
							"profiles.");

			// Shows the partial properties, where each key holds the last location found, so the
			// user can trim them by hand.
			_displayConfigurationWarning(props, propertiesFileName);

			throw ace;
		} catch (ConfigurationException ce) {
			_log.error(ce.getMessage());
			_log.error(
				"Auto discovery has failed. Please specify a directory which "+
				"contains Liferay binaries or sources.");

			//auto discovery failed
			throw ce;
		}

		try {
			findLiferayHomeMarkerFile(props, path);
		} catch (ConfigurationException ce) {

			_log.warn(ce.getMessage());

			_displayConfigurationWarning(props, propertiesFileName);

			//auto discovery failed
			throw ce;
		}

		File propertiesFile = new File(propertiesFileName);

		// An existing profile file is never overwritten. The run fails instead, after printing
		// what it would have saved.
		if (!propertiesFile.exists()) {
			try {
				PropertiesUtil.store(props, propertiesFileName);

				StringBundler sb = new StringBundler();

				sb.append("Configuration has been written into the ");
				sb.append(propertiesFileName);
				sb.append(":");
				sb.append("\n");
				sb.append(PropertiesUtil.prettyProps(props));

				_log.info(sb.toString());

				return props;
			}
			catch (IOException ioe) {
				_displayConfigurationWarning(props, propertiesFileName);

				throw new ConfigurationException(ioe.getMessage());
			}
		} else {
			_log.warn("Configuration file already exists: " + propertiesFileName);

			_displayConfigurationWarning(props, propertiesFileName);

			throw new ConfigurationException(
				"Configuration file already exists: " + propertiesFileName);
		}
	}

	/**
	 * Fills war.path from the portal-impl.jar matches chosen by the context, and fills
	 * global.lib.path from the portal-kernel.jar matches. Each value is a directory prefix, for
	 * example /srv/ROOT/ for /srv/ROOT/WEB-INF/lib/portal-impl.jar. If several entries are found,
	 * each key keeps the last one and AmbiguousConfigurationException follows. An empty list or an
	 * unset portal impl path ends in ConfigurationException.
	 */
	protected void findBinaryIncludedFiles(
		Properties props, Map<String, List<String>> includedFilesPaths,
		Context ctx) {

		String portalImplPath = ctx.getPortalImplPath();

		if (!StringUtil.isNull(portalImplPath)) {
			_log.debug("The " + portalImplPath + " has been detected for patching.");

			List<String> dependenciesIncludedFilesLR7 = includedFilesPaths.get(
			"portal-kernel.jar");

			if (!dependenciesIncludedFilesLR7.isEmpty()) {

				String kernelFile = "portal-kernel.jar";

				_log.debug("The " + kernelFile + " has been detected for patching.");

				List<String> explodedWars =
					includedFilesPaths.get(portalImplPath);
				if (explodedWars.isEmpty()) {
					throw new ConfigurationException(
						"The portal-impl.jar has not been detected in the given directory tree.");
				}
				for (String explodedPath : explodedWars) {
					props.put("war.path", explodedPath);
				}

				List<String> globalClasspaths =
					includedFilesPaths.get(kernelFile);
				for (String globalPath : globalClasspaths) {
					props.put("global.lib.path", globalPath);
				}

				// Properties are written first, so the caller's warning can show a value for each
				// key before the ambiguity is reported.
				if (!globalClasspaths.isEmpty()) {
					if ((explodedWars.size() > 1) ||
						(globalClasspaths.size() > 1)) {

						// more possible locations found
						throw new AmbiguousConfigurationException();
					}
				}

				return;
			}
			else {
				throw new ConfigurationException(
					"portal-kernel.jar " +
						"hasn't been detected in the given directory tree.");
			}
		}

		throw new ConfigurationException(
			"The portal-impl.jar has not been detected in the given directory tree.");
	}

	/**
	 * Looks for the .liferay-home marker only when the build number is 7000 or higher, storing its
	 * directory as liferay.home. A build number of 0 means it could not be read, and the search is
	 * skipped with a warning. Values from 1 to 6999 add nothing.
	 */
	protected void findLiferayHomeMarkerFile(
		Properties props, String path) {

		int portalBuildNumber = getPortalBuildNumber(props);

		if (portalBuildNumber == 0) {

			// Could not determine portal build number, so just skip the
			// Liferay Home marker file discovery

			_log.warn(
				"Cannot determine the portal version, " +
					"Liferay home detection will be skipped");
		}
		else if (portalBuildNumber >= 7000) {

			// Liferay 7.0

			_log.debug("Liferay Portal Build Number: " + portalBuildNumber);

			Map<String, List<String>> includedFilesPaths = new HashMap<>();

			includedFilesPaths.put(".liferay-home", new ArrayList<String>());

			try {
				// Walks the whole tree again from path, and _checkPath keeps the directory in
				// front of each .liferay-home match.
				_findPaths(path, includedFilesPaths, new AllFilenameFilter());
			}
			catch (Exception e) {
				_log.error("Problem finding path: .liferay-home", e);

				throw e;
			}

			List<String> files = includedFilesPaths.get(".liferay-home");

			if ((files == null) || files.isEmpty()) {
				// A placeholder goes into the properties so that the configuration shown by the
				// caller marks the value still to enter.
				props.put("liferay.home", "[please enter manually]");

				throw new ConfigurationException(
					"The .liferay-home has not been detected in the given " +
						"directory tree.");
			}
			else {
				_log.debug("The .liferay-home has been detected.");
			}

			for (String file : files) {
				props.put("liferay.home", file);
			}

			if (files.size() > 1) {
				throw new AmbiguousConfigurationException(
					"The system found more possible locations. Please include " +
						"only one line per property in your configuration. " +
						"If you need to patch more" +
						"Liferay instances, please use profiles.");
			}
		}
	}

	/**
	 * Returns 0 instead of throwing. A ConfigurationException is logged as a warning, and any
	 * other failure, such as a non-numeric manifest value, is logged only at debug level.
	 */
	protected int getPortalBuildNumber(Properties props) {
		int portalBuildNumber = 0;

		try {
			portalBuildNumber = _getPortalBuildNumber(
				_getProperty(props, "war.path"));
		} catch (ConfigurationException ce) {
			_log.warn(ce.getMessage());
			// portal build number cannot be determined, so just return 0
			// skip the Liferay Home marker file discovery
		} catch (Exception e) {
			_log.debug(e);
		}

		return portalBuildNumber;
	}

	/**
	 * Registers the three suffixes, each with an empty list, before the walk. _checkPath only
	 * fills keys already in the map.
	 */
	private void _addIncludedFiles(
		String path, Map<String, List<String>> includedFilesPaths) {
		// look for the portal segments
		includedFilesPaths.put(
			"WEB-INF/lib/portal-impl.jar", new ArrayList<String>());

		includedFilesPaths.put(
			"WEB-INF/shielded-container-lib/portal-impl.jar",
			new ArrayList<String>());

		includedFilesPaths.put(
			"portal-kernel.jar", new ArrayList<String>());

		_findPaths(path, includedFilesPaths, new FindingPortalSegmentsFileNameFilter());
	}

	/**
	 * Adds the prefix of filePath to the list of every key it ends with. For
	 * /srv/ROOT/WEB-INF/lib/portal-impl.jar and key WEB-INF/lib/portal-impl.jar, the stored value
	 * is /srv/ROOT/.
	 */
	private void _checkPath(
		String filePath, Map<String, List<String>> matches) {

		for (Map.Entry<String, List<String>> matchEntry : matches.entrySet()) {
			if (filePath.endsWith(matchEntry.getKey())) {
				String matchEntryKey = matchEntry.getKey();
				int matchEntryKeyLength = matchEntryKey.length();

				String pathString = filePath.substring(
					0, filePath.length() - matchEntryKeyLength);

				List<String> matchEntryValue = matchEntry.getValue();

				matchEntryValue.add(pathString);
			}
		}
	}

	private void _displayConfigurationWarning(
		Properties props, String propertiesFile) {

		StringBundler sb = new StringBundler();

		sb.append("Configuration:");
		sb.append("\n");
		sb.append(PropertiesUtil.prettyProps(props));

		_log.info(sb.toString());

		_log.warn(
			"The configuration has not been saved. Please save this to the "+
			propertiesFile + " file.");
	}

	/**
	 * Depth-first walk that offers each child accepted by fnf to _checkPath and descends into it
	 * when it is a directory that is not a symbolic link. Children the filter rejects are neither
	 * matched nor searched. A null listing, as for an unreadable directory or a plain file, is
	 * logged and skipped.
	 */
	private void _findPaths(
		String path, Map<String, List<String>> matches, FilenameFilter fnf) {

		File file = new File(path);

		if (file.list() == null) {
			_log.warn(
				"You do not have permission to read the contents of " +
					"directory: " + path);

			return;
		}

		// symbolic links to directories are not followed
		for (String child : file.list(fnf)) {
			String childFileName = StringUtil.concatPathSeparator(path) + child;

			_checkPath(childFileName, matches);

			File childFile = new File(childFileName);

			if (childFile.isDirectory() &&
					!Files.isSymbolicLink(childFile.toPath())) {

				_findPaths(childFileName, matches, fnf);
			}
		}
	}

	/**
	 * Reads the manifest of the portal-impl.jar under the war path and closes the jar before
	 * inspecting it. Liferay-Portal-Parent-Build-Number takes precedence over
	 * Liferay-Portal-Build-Number. A value of 7310 returns 7310, while a non-numeric value makes
	 * Integer.parseInt throw.
	 */
	private int _getPortalBuildNumber(String portalWarPath) throws Exception {
		String portalImplLocation = PathUtil.getPortalImplJarPath(portalWarPath);

		JarFile portalImpl = new JarFile(portalImplLocation);
		Manifest manifest;
		try {
			manifest = portalImpl.getManifest();
		} finally {
			portalImpl.close();
		}

		if (manifest == null) {
			throw new ConfigurationException("Cannot find the portal-impl.jar. Please check the configuration.");
		}

		Attributes attributes = manifest.getMainAttributes();

		String mfBuildNumber =
			attributes.getValue("Liferay-Portal-Parent-Build-Number");

		if (StringUtil.isNull(mfBuildNumber)) {
			mfBuildNumber =
				attributes.getValue("Liferay-Portal-Build-Number");
		}

		if (StringUtil.isNull(mfBuildNumber)) {
			throw new ConfigurationException("Unknown product version");
		}

		return Integer.parseInt(mfBuildNumber);
	}

	/**
	 * Returns the trimmed value, or null when the key is absent.
	 */
	private String _getProperty(Properties properties, String property) {
		String value = properties.getProperty(property);

		if (value != null) {
			value = value.trim();
		}

		return value;
	}

	/**
	 * Chooses the WEB-INF/lib location when any portal-impl.jar was found there, and otherwise the
	 * shielded-container-lib one, even if that list is empty too. The SQL folder is derived from
	 * the same jar path.
	 */
	private void _updateContext(
		Context ctx, Map<String, List<String>> includedFilesPaths) {

		List<String> libPaths =
			includedFilesPaths.get("WEB-INF/lib/portal-impl.jar");

		if (libPaths.isEmpty()) {
			ctx.setPortalImplPath(
				"WEB-INF/shielded-container-lib/portal-impl.jar");

			ctx.setPortalSqlFolder(
				"WEB-INF/shielded-container-lib/portal-impl.jar/" +
					"com/liferay/portal/tools/sql/dependencies");
		} else {
			ctx.setPortalImplPath("WEB-INF/lib/portal-impl.jar");
			ctx.setPortalSqlFolder(
				"WEB-INF/lib/portal-impl.jar/" +
					"com/liferay/portal/tools/sql/dependencies");
		}
	}

	private static Logger _log = LogManager.getLogger(
		AutoDiscoveryService.class);

}
