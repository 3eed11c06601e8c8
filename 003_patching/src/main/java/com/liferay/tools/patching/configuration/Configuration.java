/*
 * Holds process-wide settings read from properties files and serves them through static getters.
 * load sets the profile, seeds defaults for the patches folder and store path, merges
 * patching-tool-default.properties from the working directory if it exists, then merges
 * "<profile>.properties" and resolves the patches folder. Path, timeout and flag getters read the
 * shared Properties on their first call and cache the result in static fields. load does not clear
 * those caches, so a value read before load, or before a later load, keeps its first result.
 */
package com.liferay.tools.patching.configuration;

import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Configuration {

	/**
	 * Passes only after load has read the profile file without error, since that is the only place
	 * _profileConfigured becomes true.
	 */
	public static void failIfNotConfigured() throws ConfigurationException {
		if (!Configuration.isProfileConfigured()) {
			throw new NotConfiguredException();
		}
	}

	/**
	 * A null or empty value (as StringUtil.isNull judges it) yields defValue; otherwise only
	 * "true" in any letter case after trimming gives true, so "yes" or "1" give false. Lowercasing
	 * with the fixed en_US locale keeps the result independent of the JVM default locale.
	 */
	public static boolean getBooleanProperty(String property, boolean defValue) {
		String str = getProperty(property);

		if (StringUtil.isNull(str)) {
			return defValue;
		}

		str = str.trim();
		str = str.toLowerCase(getDefaultLocale());

		if (str.equals("true")) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Return the command that should be used to run the patching tool.
	 * 
	 * @return string to be used to launch the patching tool from the command
	 *         line
	 */
	public static String getCommandName() {
		return "patching-tool";
	}

	/**
	 * Reads connection.timeout once; if it is missing or not an integer, getIntegerProperty falls
	 * back to 5000, and that value is cached for the life of the process.
	 */
	public static Integer getConnectionTimeout() {
		if (_connectionTimeout == null) {
			_connectionTimeout =
				getIntegerProperty(
					ConfigurationKeys.CONNECTION_TIMEOUT,
					5000);
		}

		return _connectionTimeout;
	}

	public static Locale getDefaultLocale() {
		return _defaultLocale;
	}

	/**
	 * For profile "dev" this gives "dev.properties", which load resolves against the working
	 * directory.
	 */
	public static String getFileName() {
		return _profile + ".properties";
	}

	public static String getGlobalLibPath() {
		if (_globalLibPath == null) {
			_globalLibPath = _getPath(ConfigurationKeys.GLOBAL_LIB_PATH);
		}

		return _globalLibPath;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, "" and non-numeric text, so a
	 * missing key, an empty value before load, or "abc" all yield defValue.
	 */
	public static int getIntegerProperty(String property, int defValue) {
		String str = getProperty(property);

		try {
			return Integer.parseInt(str);
		}
		catch (NumberFormatException nfe) {
			return defValue;
		}
	}

	public static String getLiferayHomePath() {
		if (_liferayHomePath == null) {
			_liferayHomePath = _getPath(ConfigurationKeys.LIFERAY_HOME);
		}

		return _liferayHomePath;
	}

	public static String getOSGiBasePath() {
		if (_osgiBasePath == null) {
			_osgiBasePath =
				_getPath(ConfigurationKeys.MODULE_FRAMEWORK_BASE_PATH);
		}

		return _osgiBasePath;
	}

	public static String getOSGiCorePath() {
		if (_osgiCorePath == null) {
			_osgiCorePath =
				_getPath(ConfigurationKeys.MODULE_FRAMEWORK_CORE_PATH);
		}

		return _osgiCorePath;
	}

	public static String getOSGiMarketplacePath() {
		if (_osgiMarketplacePath == null) {
			_osgiMarketplacePath =
				_getPath(ConfigurationKeys.MODULE_FRAMEWORK_MARKETPLACE_PATH);
		}

		return _osgiMarketplacePath;
	}

	public static String getOSGiModulesPath() {
		if (_osgiModulePath == null) {
			_osgiModulePath =
				_getPath(ConfigurationKeys.MODULE_FRAMEWORK_MODULES_PATH);
		}

		return _osgiModulePath;
	}

	public static String getOSGiPortalPath() {
		if (_osgiPortalPath == null) {
			_osgiPortalPath =
				_getPath(ConfigurationKeys.MODULE_FRAMEWORK_PORTAL_PATH);
		}

		return _osgiPortalPath;
	}

	public static String getOSGiStaticPath() {
		if (_osgiStaticPath == null) {
			_osgiStaticPath =
				_getPath(ConfigurationKeys.MODULE_FRAMEWORK_STATIC_PATH);
		}

		return _osgiStaticPath;
	}

	public static String getPatchesFolder() {
		return _patchesFolder;
	}

	/**
	 * The war path comes from _getPath and therefore already ends with a slash.
	 */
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
	 * Returns "" before load has created the Properties, but null after load for a key that is
	 * absent, so callers must handle both.
	 */
	public static String getProperty(String key) {
		if (_configuration == null) {
			return "";
		}
		else {
			String value = _configuration.getProperty(key);

			if (value != null) {
				value = value.trim();
			}

			return value;
		}
	}

	/**
	 * Has no guard for the Properties being null, so it must only be called after load.
	 */
	public static String getProperty(String key, String defaultValue) {
		String value = _configuration.getProperty(key, defaultValue);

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

	/**
	 * Boolean.valueOf is true only for "true" in any letter case; the result is computed once and
	 * cached.
	 */
	public static boolean isSkipWritePermissionCheck() {
		if (_isSkipWritePermissionCheck == null) {
			_isSkipWritePermissionCheck = Boolean.valueOf(
				getProperty(
					ConfigurationKeys.SKIP_WRITE_PERMISSION_CHECK,
					"false"));
		}

		return _isSkipWritePermissionCheck;
	}

	/**
	 * Are any sources needed?
	 * 
	 * @return <code>true</code> if patching mode is set to source, false
	 *         otherwise.
	 */
	public static boolean isSourceNecessary() {
		// Cached after the first call; patching.mode must equal "source" exactly, case-sensitive
		// after trimming, for this to be true.
		if (_isSourceNecessary != null) {
			return _isSourceNecessary;
		}

		String patchingType = Configuration.getProperty(
			ConfigurationKeys.PATCHING_MODE);
		_isSourceNecessary =
			ConfigurationConstants.PATCHING_MODE_SOURCE.equals(patchingType);

		return _isSourceNecessary;
	}

	public static boolean isTargetPlatformIndexerEnabled() {
		if (_isTargetPlatformIndexerEnabled == null) {
			_isTargetPlatformIndexerEnabled = Boolean.valueOf(
				getProperty(
					ConfigurationKeys.TARGET_PLATFORM_INDEXER_ENABLED,
					"false"));
		}

		return _isTargetPlatformIndexerEnabled;
	}

	/**
	 * Returns null without marking the profile configured when the profile file is absent. A parse
	 * error in the default file is only logged, while one in the profile file throws
	 * ConfigurationException.
	 */
	public static Properties load(String profile)
		throws ConfigurationException, IOException {

		_profile = profile;
		// Each call starts from a fresh Properties, so keys from an earlier load are dropped,
		// although cached getter values remain.
		_configuration = new Properties();
		FileInputStream fis = null;

		// Defaults go in first so that either file can override them, because Properties.load
		// replaces existing keys; order is defaults, then the default file, then the profile file.
		_setDefaultValues();

		File globalFile = new File("patching-tool-default.properties");

		if (globalFile.exists()) {
			fis = new FileInputStream(globalFile);

			try {
				_configuration.load(fis);
			}
			catch (Exception e) {
				_log.error("Problem during loading profile: " + profile);

				if (_log.isDebugEnabled()) {
					_log.debug(e);
				}
			}
			finally {
				FileUtil.closeQuietly(fis);
			}
		}

		File propertiesFile = new File(getFileName());

		if (!propertiesFile.exists()) {
			return null;
		}

		fis = new FileInputStream(propertiesFile);

		try {
			_configuration.load(fis);
		}
		catch (Exception e) {
			_log.error("Problem during loading profile: " + profile);

			if (_log.isDebugEnabled()) {
				_log.debug(e);
			}

			throw new ConfigurationException(
				"Problem during loading profile: " + profile);
		}
		finally {
			FileUtil.closeQuietly(fis);
		}

		// This is set before the patches folder check, so the profile counts as configured even
		// when that check throws.
		_profileConfigured = true;

		// With the default "patches/", a directory named patches must exist under the working
		// directory; its canonical absolute path is stored in _patchesFolder.
		String patches = getProperty(ConfigurationKeys.PATCHES_FOLDER);

		File file = new File(patches);

		if (file.exists() && file.isDirectory()) {
			_patchesFolder = file.getCanonicalPath();
		}
		else {
			throw new ConfigurationException(
				"Couldn't find the patches folder: " + patches);
		}

		return _configuration;
	}

	/**
	 * Throws NullPointerException before load has created the Properties; _setDefaultValues relies
	 * on load creating them first.
	 */
	public static void setProperty(String key, String value) {
		_configuration.setProperty(key, value);
	}

	/**
	 * Replaces the cached value directly, so getStorePath returns this string without adding a
	 * trailing slash.
	 */
	public static void setStorePath(String storePath) {
		_storePath = storePath;
	}

	/**
	 * Normalizes the value with StringUtil.pathNormalizeToUnix and appends a slash when it is
	 * missing, so "a/b" becomes "a/b/" and "a/b/" stays unchanged. A null result is returned as
	 * is.
	 */
	private static String _getPath(String property) {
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
		setProperty(
			ConfigurationKeys.PATCHES_FOLDER,
			ConfigurationConstants.DEFAULT_PATCHES_FOLDER + "/");

		setProperty(ConfigurationKeys.STORE_PATH, "store/");
	}

	private static Logger _log = Logger.getLogger(Configuration.class);

	/**
	 * Null until the first load; each load replaces it.
	 */
	private static Properties _configuration;
	private static Integer _connectionTimeout;
	private static final Locale _defaultLocale = new Locale("en", "US");
	private static String _globalLibPath;
	/**
	 * A null wrapper in these fields means the value has not yet been computed.
	 */
	private static Boolean _isSkipWritePermissionCheck;
	private static Boolean _isSourceNecessary;
	private static Boolean _isTargetPlatformIndexerEnabled;
	private static String _liferayHomePath;
	private static String _osgiBasePath;
	private static String _osgiCorePath;
	private static String _osgiMarketplacePath;
	private static String _osgiModulePath;
	private static String _osgiPortalPath;
	private static String _osgiStaticPath;
	private static String _patchesFolder;
	private static String _pluginsPath;
	private static String _profile;
	private static boolean _profileConfigured;
	private static String _sourcePath;
	private static String _storePath;
	private static String _warPath;

}
