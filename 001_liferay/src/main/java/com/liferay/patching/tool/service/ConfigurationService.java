/*
 * Loads profile and global settings from properties files in the working directory. getProperties
 * reads the profile file, running auto-discovery in the parent folder first when the file is
 * missing. It then fills in a default patches folder and checks that this folder exists as a
 * directory.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.error.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The purpose of this service is to load, manipulate and store the
 * configuration properties.
 *
 */
public class ConfigurationService {

	public Properties getGlobalProperties() {
		return _loadGlobalProperties();
	}

	public Properties getProperties(String profile, Context ctx) {
		Properties props = _loadProperties(profile, ctx);

		_verifyProperties(props);

		return props;
	}

	private Properties _autoConfig(Context ctx) {
		AutoDiscoveryService autoDiscoveryService =
			ServiceRegistry.getAutoDiscoveryService();

		// The search starts in the parent of the working directory.
		return autoDiscoveryService.doAutoDiscovery("../", ctx);
	}

	private String _getFileName(String profile) {
		return profile + ".properties";
	}

	/**
	 * A missing or unreadable global file gives back whatever was loaded, possibly nothing, and
	 * load errors are only logged.
	 */
	private Properties _loadGlobalProperties() {
		Properties globalProps = new Properties();

		File globalFile = new File("patching-tool-default.properties");

		if (globalFile.exists()) {
			try (FileInputStream fis = new FileInputStream(globalFile)) {
				globalProps.load(fis);
			} catch (Exception e) {
				_log.error(
					"Problem encountered while loading the global configuration!");
			}
		}

		return globalProps;
	}

	/**
	 * When the profile file is absent, the discovered properties become the base, and the file is
	 * then loaded on top of them, overriding matching keys. If the file still cannot be opened,
	 * ConfigurationException is raised.
	 */
	private Properties _loadProperties(String profile, Context ctx) {

		Properties props =  new Properties();

		File propertiesFile = new File(_getFileName(profile));

		if (!propertiesFile.exists()) {
			_log.info(
				"No configuration available. Running auto-discovery in the " +
					"parent folder.");

			props = _autoConfig(ctx);
		}
		try (FileInputStream fis = new FileInputStream(propertiesFile)) {

			props.load(fis);
		} catch (Exception e) {
			_log.error("Problem encountered while loading profile: " + profile);

			if (_log.isDebugEnabled()) {
				_log.debug(e);
			}

			throw new ConfigurationException(
				"Cannot load profile: " + profile);
		}

		_setDefaultValuesIfMissing(props);

		return props;
	}

	/**
	 * Defaults patches.folder to patches/ so that verification never builds a File from null.
	 */
	private void _setDefaultValuesIfMissing(Properties props) {

		// Set patches folder if missing

		if(props.getProperty("patches.folder") == null) {
			_setProperty(props, "patches.folder",
					"patches/");
		}
	}

	private void _setProperty(Properties props, String key, String value) {
		props.setProperty(key, value);
	}

	private void _verifyProperties(Properties props) {
		if (props == null) {
			throw new ConfigurationException(
				"Cannot verify the properties before they are not loaded!");
		}

		// Check patches folder

		String patchesFolderPath = props.getProperty(
			"patches.folder");

		// Relative paths resolve against the working directory.
		File patchesFolder = new File(patchesFolderPath);

		if (!patchesFolder.exists() || !patchesFolder.isDirectory()) {
			throw new ConfigurationException(
				"Cannot find the patches folder: " + patchesFolder);
		}
	}

	private static Logger _log = LogManager.getLogger(
		ConfigurationService.class);

}
