/*
 * Reads a plugin's WEB-INF/liferay-plugin-package.properties once, at construction, through
 * TrueVFS so the plugin path may lie inside an archive. It keeps the portal-dependency-jars and
 * portal-dependency-tlds lists for the two getters.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.util.PropertiesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;

public class PluginPackage {

	public PluginPackage(String pluginPath) {
		Properties pluginPackageProperties = new Properties();

		InputStream is = null;

		try {
			TFile file = new TFile(pluginPath + "/WEB-INF/liferay-plugin-package.properties");

			// A missing file leaves the stream null, so nothing is loaded and both lists are
			// looked up in an empty Properties.
			if (file.exists()) {
				is = new TFileInputStream(file);
			}

			if (is != null) {
				pluginPackageProperties.load(is);
			}
		}
		catch (IOException e) {
			// Read failures are logged rather than thrown, so the constructor still completes with
			// whatever was loaded before the failure.
			_log.info(
				"Couldn't load " + pluginPath +
					"/WEB-INF/liferay-plugin-package.properties",
				e);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception e) {
					_log.error(e, e);
				}
			}
		}

		_portalDependencyJars = PropertiesUtil.getArrayProperty(
			pluginPackageProperties, "portal-dependency-jars");

		_portalDependencyTlds = PropertiesUtil.getArrayProperty(
			pluginPackageProperties, "portal-dependency-tlds");
	}

	public String[] getPortalDependencyJars() {
		return _portalDependencyJars;
	}

	public String[] getPortalDependencyTlds() {
		return _portalDependencyTlds;
	}

	private static Logger _log = Logger.getLogger(PluginPackage.class);

	private String[] _portalDependencyJars;
	private String[] _portalDependencyTlds;

}
