/*
 * Holds one patching profile's settings in static state for the whole process. load fills a
 * Properties object in three layers: built-in defaults, then an optional
 * patching-tool-default.properties, then the profile's own file, so later sources win. It then
 * marks the profile configured and resolves the patches folder. The getters read from that object.
 * Several of them cache their first answer in static fields that a later load does not clear.
 */
package com.liferay.tools.patching.configuration;

import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Configuration {

	/**
	 * Call after load; a missing profile file leaves the flag false, so this throws.
	 */
	public static void failIfNotConfigured() throws ConfigurationException {
		if (!isProfileConfigured()) {
			throw new NotConfiguredException();
		}
	}

	public static boolean getBooleanProperty(
		String property, boolean defaultValue) {

		String value = getProperty(property);

		if (StringUtil.isNull(value)) {
			return defaultValue;
		}

		// Only 'true', in any case and with surrounding spaces, gives true; other text such as
		// 'yes' or '1' gives false.
		value = value.trim().toLowerCase();

		if (value.equals("true")) {
			return true;
		}

		return false;
	}

	public static String getCommandName() {
		return "patching-tool";
	}

	public static Integer getConnectionTimeout() {
		if (_connectionTimeout == null) {
			// Read once and cached; a missing or non-numeric value yields 5000.
			_connectionTimeout = getIntegerProperty("connection.timeout", 5000);
		}

		return _connectionTimeout;
	}

	public static String getFileName() {
		return _profile + PatcherConstants.PROPERTY_FILE_EXTENSION;
	}

	public static String getGlobalLibPath() {
		if (_globalLibPath == null) {
			_globalLibPath = _getPath(ConfigurationKeys.GLOBAL_LIB_PATH);
		}

		return _globalLibPath;
	}

	/**
	 * getProperty returns null for an absent key and an empty string before load; parseInt throws
	 * NumberFormatException for both, so both map to the default.
	 */
	public static int getIntegerProperty(String property, int defaultValue) {
		try {
			return Integer.parseInt(getProperty(property));
		}
		catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	public static String getPatchesFolder() {
		return _patchesFolder;
	}

	public static String getPatchHistoryFilePath() {
		return getWarPath() + "/WEB-INF/" +
				PatcherConstants.PATCHING_HISTORY_FILE;
	}

	public static String getPluginsPath() {
		if (_pluginsPath == null) {
			_pluginsPath = _getPath(ConfigurationKeys.PLUGINS_PATH);
		}

		return _pluginsPath;
	}

	/**
	 * Before load this returns an empty string; after load it returns null for an absent key.
	 * Values are trimmed.
	 */
	public static String getProperty(String property) {
		if (_configuration == null) {
			return "";
		}

		String value = _configuration.getProperty(property);

		if (value != null) {
			value = value.trim();
		}

		return value;
	}

	public static String getProperty(String property, String defaultValue) {
		// Unlike the one-argument form, this has no guard, so load must have run first.
		String value = _configuration.getProperty(property, defaultValue);

		if (value != null) {
			value = value.trim();
		}

		return value;
	}

	public static String getSourcePath() {
		if (_sourcePath == null) {
			_sourcePath = _getPath(ConfigurationKeys.SOURCE_PATH);
		}

		return _sourcePath;
	}

	public static String getStorePath() {
		if (_storePath == null) {
			_storePath = _getPath(ConfigurationKeys.STORE_PATH);
		}

		return _storePath;
	}

	public static String getWarPath() {
		if (_warPath == null) {
			_warPath = _getPath(ConfigurationKeys.WAR_PATH);
		}

		return _warPath;
	}

	public static boolean isProfileConfigured() {
		return _profileConfigured;
	}

	public static boolean isSkipWritePermissionCheck() {
		// Boolean.valueOf ignores case, so 'TRUE' also enables the skip; the answer is cached
		// after the first call.
		if (_isSkipWritePermissionCheck == null) {
			_isSkipWritePermissionCheck = Boolean.valueOf(
				getProperty(ConfigurationKeys.SKIP_WRITE_PERMISSION_CHECK, "false"));
		}

		return _isSkipWritePermissionCheck;
	}

	public static boolean isSourceNecessary() {
		if (_isSourceNecessary != null) {
			return _isSourceNecessary;
		}

		String patchingType = getProperty(ConfigurationKeys.PATCHING_MODE);

		// Only the exact mode 'source' needs sources; null or any other mode does not.
		_isSourceNecessary = "source".equals(patchingType);

		return _isSourceNecessary;
	}

	public static Properties load(String profile)
		throws ConfigurationException, IOException {

		_profile = profile;

		_configuration = new Properties();

		// Defaults go in first so that the files read afterwards override them.
		_setDefaultValues();

		File globalFile = new File("patching-tool-default.properties");

		// The global file is optional, and a failure while reading it is only logged, unlike a
		// failure on the profile file.
		if (globalFile.exists()) {
			try (FileInputStream inputStream = new FileInputStream(globalFile)) {
				_configuration.load(inputStream);
			}
			catch (Exception e) {
				_log.error("Problem during loading profile: " + profile);

				if (_log.isDebugEnabled()) {
					_log.debug(e);
				}
			}
		}

		File propertiesFile = new File(getFileName());

		// Without a profile file this returns null and leaves the profile unconfigured, so
		// failIfNotConfigured throws later.
		if (!propertiesFile.exists()) {
			return null;
		}

		try (FileInputStream inputStream = new FileInputStream(propertiesFile)) {
			_configuration.load(inputStream);
		}
		catch (Exception e) {
			_log.error("Problem during loading profile: " + profile);

			if (_log.isDebugEnabled()) {
				_log.debug(e);
			}

			throw new ConfigurationException(
				"Problem during loading profile: " + profile);
		}

		_profileConfigured = true;

		String patches = getProperty(ConfigurationKeys.PATCHES_FOLDER);

		File file = new File(patches);

		// The folder, by default 'patches/' relative to the working directory, must already exist
		// as a directory; its canonical path is kept.
		if (!file.exists() || !file.isDirectory()) {
			throw new ConfigurationException(
				"Couldn't find the patches folder: " + patches);
		}

		_patchesFolder = file.getCanonicalPath();

		return _configuration;
	}

	public static void setStorePath(String storePath) {
		_storePath = storePath;
	}

	private static String _getPath(String property) {
		// A null normalized path stays null; otherwise a trailing slash is added, so a normalized
		// 'opt/war' becomes 'opt/war/'.
		String path = StringUtil.pathNormalizeToUnix(getProperty(property));

		if (path == null) {
			return null;
		}

		if (!path.endsWith("/")) {
			path += "/";
		}

		return path;
	}

	private static void _setDefaultValues() {
		_configuration.setProperty(
			ConfigurationKeys.PATCHES_FOLDER, "patches/");
		_configuration.setProperty(
				ConfigurationKeys.STORE_PATH,
				"store/");
	}

	private static Logger _log = Logger.getLogger(Configuration.class);

	private static Properties _configuration;
	private static Integer _connectionTimeout;
	private static String _globalLibPath;
	private static Boolean _isSkipWritePermissionCheck;
	private static Boolean _isSourceNecessary;
	private static String _patchesFolder;
	private static String _pluginsPath;
	private static String _profile;
	private static boolean _profileConfigured;
	private static String _sourcePath;
	private static String _storePath;
	private static String _warPath;

}
