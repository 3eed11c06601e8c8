/*
 * Holds the tool's settings as process-wide static state. loadProfile reads built-in defaults, an
 * optional default file and a named profile file into one Properties object, and the getters read
 * keys from it. Most path getters normalize the value to a Unix path with a trailing slash and
 * cache it in a static field on the first call. A later profile load or setProperty call therefore
 * leaves already-cached values unchanged. ensureLoaded throws ProfileException until a profile
 * file has been read.
 */
package com.liferay.tools.patching.config;

import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PatchingConfig
{
	private static Logger logger = Logger.getLogger(PatchingConfig.class);
	private static Properties properties;
	private static Integer connectionTimeout;
	/**
	 * The locale is fixed to en_US for lowercasing, so results such as "TRUE" to "true" don't
	 * depend on the default locale's casing rules.
	 */
	private static final Locale locale = new Locale("en", "US");
	private static String globalLibPath;
	private static Boolean skipWritePermissionCheck;
	private static Boolean sourceMode;
	private static Boolean targetPlatformIndexerEnabled;
	private static String liferayHome;
	private static String frameworkBasePath;
	private static String frameworkCorePath;
	private static String frameworkMarketplacePath;
	private static String frameworkModulesPath;
	private static String frameworkPortalPath;
	private static String frameworkStaticPath;
	private static String patchesFolderPath;
	private static String pluginsPath;
	private static String profileName;
	/**
	 * This flag is set only after a profile file has been read in loadProfile, and ensureLoaded
	 * checks it.
	 */
	private static boolean loaded;
	private static String sourcePath;
	private static String storePath;
	private static String warPath;
	
	public static void ensureLoaded() throws ProfileException
	{
		if (!loaded) {
			throw new ProfileException();
		}
	}
	
	public static boolean getBoolean(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		// Returns the default when the key is missing or StringUtil.isNull accepts the value.
		// Otherwise the result is true only for "true" in any case, with spaces trimmed, so "yes"
		// or "1" give false.
		if (StringUtil.isNull(value)) {
			return defaultValue;
		}
		return value.trim().toLowerCase(locale).equals("true");
	}
	
	public static Integer getConnectionTimeout()
	{
		if (connectionTimeout == null) {
			// A missing or non-numeric value falls back to 5000; e.g. "5s" makes parsing fail and
			// gives 5000. The first result is cached for the rest of the process.
			connectionTimeout = getInt("connection.timeout", 5000);
		}
		return connectionTimeout;
	}
	
	public static Locale getLocale()
	{
		return locale;
	}
	
	public static String getGlobalLibPath()
	{
		if (globalLibPath == null) {
			globalLibPath = getDirectoryProperty("global.lib.path");
		}
		return globalLibPath;
	}
	
	private static int getInt(String key, int defaultValue)
	{
		try
		{
			// Integer.parseInt throws NumberFormatException for null and for "" as well, so an
			// absent key and an unloaded profile both yield the default.
			return Integer.parseInt(getProperty(key));
		}
		catch (NumberFormatException exception) {}
		return defaultValue;
	}
	
	public static String getLiferayHome()
	{
		if (liferayHome == null) {
			liferayHome = getDirectoryProperty("liferay.home");
		}
		return liferayHome;
	}
	
	public static String getFrameworkBasePath()
	{
		if (frameworkBasePath == null) {
			frameworkBasePath = getDirectoryProperty("module.framework.base.path");
		}
		return frameworkBasePath;
	}
	
	public static String getFrameworkCorePath()
	{
		if (frameworkCorePath == null) {
			frameworkCorePath = getDirectoryProperty("module.framework.core.path");
		}
		return frameworkCorePath;
	}
	
	public static String getFrameworkMarketplacePath()
	{
		if (frameworkMarketplacePath == null) {
			frameworkMarketplacePath = getDirectoryProperty("module.framework.marketplace.path");
		}
		return frameworkMarketplacePath;
	}
	
	public static String getFrameworkModulesPath()
	{
		if (frameworkModulesPath == null) {
			frameworkModulesPath = getDirectoryProperty("module.framework.modules.path");
		}
		return frameworkModulesPath;
	}
	
	public static String getFrameworkPortalPath()
	{
		if (frameworkPortalPath == null) {
			frameworkPortalPath = getDirectoryProperty("module.framework.portal.path");
		}
		return frameworkPortalPath;
	}
	
	public static String getFrameworkStaticPath()
	{
		if (frameworkStaticPath == null) {
			frameworkStaticPath = getDirectoryProperty("module.framework.static.path");
		}
		return frameworkStaticPath;
	}
	
	public static String getPatchesFolderPath()
	{
		// This is null until loadProfile has checked the patches folder. After that it is the
		// folder's canonical path, without the trailing slash the other path getters add.
		return patchesFolderPath;
	}
	
	public static String getPluginsPath()
	{
		if (pluginsPath == null) {
			pluginsPath = getDirectoryProperty("plugins.path");
		}
		return pluginsPath;
	}
	
	public static String getProperty(String key)
	{
		// Before any loadProfile call there is no Properties object, so every key reads as an
		// empty string; after loading, an absent key gives null.
		if (properties == null) {
			return "";
		}
		String value = properties.getProperty(key);
		if (value != null) {
			value = value.trim();
		}
		return value;
	}
	
	public static String getProperty(String key, String defaultValue)
	{
		// Unlike the one-argument form, this needs loadProfile to have created the Properties
		// object first. The default applies only when the key is absent, not when it is blank.
		String value = properties.getProperty(key, defaultValue);
		if (value != null) {
			value = value.trim();
		}
		return value;
	}
	
	public static String getSourcePath()
	{
		if (sourcePath == null) {
			sourcePath = getDirectoryProperty("source.path");
		}
		return sourcePath;
	}
	
	public static String getStorePath()
	{
		if (storePath == null) {
			storePath = getDirectoryProperty("store.path");
		}
		return storePath;
	}
	
	public static String getWarPath()
	{
		if (warPath == null) {
			warPath = getDirectoryProperty("war.path");
		}
		return warPath;
	}
	
	public static boolean isSkipWritePermissionCheck()
	{
		if (skipWritePermissionCheck == null) {
			// Boolean.valueOf gives true only for "true" in any case; the result is read once and
			// cached.
			skipWritePermissionCheck = Boolean.valueOf(getProperty("skip.write.permission.check", "false"));
		}
		return skipWritePermissionCheck.booleanValue();
	}
	
	public static boolean isSourceMode()
	{
		if (sourceMode != null) {
			return sourceMode.booleanValue();
		}
		// Only the exact, case-sensitive value "source" selects source mode; an absent key gives
		// false.
		sourceMode = Boolean.valueOf("source".equals(getProperty("patching.mode")));
		
		return sourceMode.booleanValue();
	}
	
	public static boolean isTargetPlatformIndexerEnabled()
	{
		if (targetPlatformIndexerEnabled == null) {
			targetPlatformIndexerEnabled = Boolean.valueOf(getProperty("target.platform.indexer.enabled", "false"));
		}
		return targetPlatformIndexerEnabled.booleanValue();
	}
	
	public static Properties loadProfile(String profile) throws IOException, PatchingException
	{
		profileName = profile;
		
		// Each call replaces the whole property set. The defaults for patches.folder and
		// store.path are set first, then the default file and then the profile file can override
		// them, in that order. Relative file names resolve against the working directory.
		properties = new Properties();
		setProperty("patches.folder", "patches/");
		setProperty("store.path", "store/");
		File file;
		if ((file = new File("patching-tool-default.properties")).exists())
		{
			FileInputStream defaultStream = new FileInputStream(file);
			try
			{
				properties.load(defaultStream);
			}
			catch (Exception exception)
			{
				// A broken default file is only logged, and loading continues with the profile.
				logger.error("Problem during loading profile: " + profile);
				if (logger.isDebugEnabled()) {
					logger.debug(exception);
				}
			}
			finally
			{
				FileUtil.closeAllQuietly(new Closeable[] { defaultStream });
			}
		}
		// With no profile file, the method returns null and leaves loaded unset, although the
		// Properties object already holds the defaults.
		if (!(file = new File(profileName + ".properties")).exists()) {
			return null;
		}
		FileInputStream profileStream = new FileInputStream(file);
		try
		{
			properties.load(profileStream);
		}
		catch (Exception exception)
		{
			logger.error("Problem during loading profile: " + profile);
			if (logger.isDebugEnabled()) {
				logger.debug(exception);
			}
			throw new PatchingException("Problem during loading profile: " + profile);
		}
		finally
		{
			FileUtil.closeAllQuietly(new Closeable[] { profileStream });
		}
		// loaded is set before the patches folder check, so ensureLoaded passes even when that
		// check throws below.
		loaded = true;
		
		String patchesFolder;
		// The patches folder must exist and be a directory; e.g. the default "patches/" is
		// resolved against the working directory.
		if (!(file = new File(patchesFolder = getProperty("patches.folder"))).exists() || !file.isDirectory()) {
			throw new PatchingException("Couldn't find the patches folder: " + patchesFolder);
		}
		patchesFolderPath = file.getCanonicalPath();
		
		return properties;
	}
	
	public static void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	private static String getDirectoryProperty(String key)
	{
		String path = getProperty(key);
		// Returns null when StringUtil.pathNormalizeToUnix gives null. Otherwise a slash is
		// appended when missing, so "store" becomes "store/".
		if ((path = StringUtil.pathNormalizeToUnix(path)) == null) {
			return null;
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		return path;
	}
}
