/*
 * Builds a LiferayProduct by reading the manifest of portal-impl.jar under the context's WAR path.
 * Before it reads, it confirms that portal-kernel.jar has a readable manifest. When module paths
 * are to be checked, it fills any unset OSGi directory properties in the context with defaults
 * under liferay.home, then requires the key directories to exist. The build number decides whether
 * the OSGi core directory is involved. Any failure, including a non-numeric build number, surfaces
 * as a LiferayProductCreationException that carries the original message.
 */
package com.liferay.patching.tool.factory.product;

import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.error.product.LiferayProductCreationException;
import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.patching.tool.service.FileService;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.patching.tool.util.PathUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LiferayProductFactory {

	/**
	 * Default entry point, which also sets up and verifies the module directories.
	 */
	public static LiferayProduct getProduct(Context context) {
		return getProduct(context, true);
	}

	public static LiferayProduct getProduct(
		Context context, boolean checkModulePath) {

		String version = "";
		String buildNumber = "";
		List<String> fixedIssues = new ArrayList<>();
		List<String> installedPatches = new ArrayList<>();

		String jarFilePath = PathUtil.getPortalImplJarPath(
			context.getWarPath());

		try (JarFile jarFile = new JarFile(jarFilePath)) {
			// The kernel jar is checked inside the try, so its failure is caught below and
			// rethrown like the others.
			_verifyKernelJar(context);

			Manifest mf = jarFile.getManifest();

			if (mf == null) {
				throw new LiferayProductCreationException(
					"Cannot find the portal-impl.jar. Please check the " +
						"configuration or delete the existing configuration " +
							"and run auto-discovery again.");
			}

			Attributes attr = mf.getMainAttributes();

			buildNumber = _getBuildNumber(attr);

			// A build number that is not an integer makes parseInt throw, and the catch below
			// turns that into a creation failure.
			int buildNumberInt = Integer.parseInt(buildNumber);

			// Defaults are written into the context before verification, because verification
			// reads those same properties.
			if (checkModulePath) {
				_setupDefaultModuleDirectories(context, buildNumberInt);
				_verifyModuleDirectories(context, buildNumberInt);
			}

			// Attributes.getValue returns null when the attribute is absent, and that null is kept
			// as the version.
			version = attr.getValue("Liferay-Portal-Version");
			fixedIssues = _getFixedIssues(attr);
			installedPatches = _getInstalledPatches(attr, buildNumberInt);
		}
		catch (Exception e) {
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new LiferayProductCreationException(e.getMessage());
		}

		return new LiferayProduct(
			version, buildNumber, fixedIssues, installedPatches);
	}

	/**
	 * The parent build number wins when both are present. A manifest with parent 7413 and a
	 * different own build number reports 7413.
	 */
	private static String _getBuildNumber(Attributes attributes) {
		String buildNumber = attributes.getValue(
			"Liferay-Portal-Parent-Build-Number");

		if (StringUtil.isNull(buildNumber)) {
			buildNumber = attributes.getValue("Liferay-Portal-Build-Number");
		}

		if (StringUtil.isNull(buildNumber)) {
			throw new LiferayProductCreationException(
				"Unknown product version");
		}

		return buildNumber;
	}

	/**
	 * Splits on commas without trimming, so "A, B" gives "A" and " B". An attribute rejected by
	 * StringUtil.isNull gives an immutable empty list, and otherwise the list is fixed-size.
	 */
	private static List<String> _getFixedIssues(Attributes attributes)
		throws Exception {

		String issueList = attributes.getValue("Liferay-Portal-Fixed-Issues");

		if (StringUtil.isNull(issueList)) {
			return Collections.emptyList();
		}

		String[] issues = issueList.split(",");

		return Arrays.asList(issues);
	}

	private static List<String> _getInstalledPatches(
		Attributes attributes, int buildNumberInt) {

		// A TreeSet removes duplicates and sorts the labels lexicographically before they are
		// copied into the returned list.
		SortedSet<String> installedPatches = new TreeSet<>();

		// Using the Manifest to find an update or SP value if it exists

		String portalVersionDisplayName = attributes.getValue(
			"Liferay-Portal-Version-Display-Name");

		if (!StringUtil.isNull(portalVersionDisplayName)) {
			if (portalVersionDisplayName.toLowerCase().contains("update")) {
				if (StringUtil.isNull(portalVersionDisplayName)) {
					_log.debug("Liferay-Portal-Version-Display-Name is missing");

					return Collections.emptyList();
				}

				// For a display name such as "DXP 7.4 Update 15", the third space-separated word
				// is taken, giving "u15". With fewer than three words, the label is just "u".
				String[] patches = portalVersionDisplayName.split(" ");

				String updateNumber = "";

				try {
					updateNumber = patches[2];
				}
				catch (IndexOutOfBoundsException ioobe) {
					_log.debug(
						"No update version found in " +
							"Liferay-Portal-Version-Display-Name: " +
								portalVersionDisplayName);
				}

				String completeUpdate = "u" + updateNumber;

				installedPatches.add(completeUpdate);
			}

			// A display name containing "sp" in any letter case contributes its second
			// space-separated word in lower case. For "Portal SP3", that is "sp3".
			if (portalVersionDisplayName.toLowerCase().contains("sp") &&
				!StringUtil.isNull(portalVersionDisplayName)) {

				String[] sp = portalVersionDisplayName.split(" ");

				String spVersion = sp[1];

				installedPatches.add(spVersion.toLowerCase());
			}
		}

		// Patches listed in Liferay-Portal-Installed-Patches are added to the
		// values found above

		String installedPatchList = attributes.getValue(
			"Liferay-Portal-Installed-Patches");

		if (!StringUtil.isNull(installedPatchList)) {
			// Entries are separated by single spaces and are added as written, without
			// lower-casing.
			String[] portalPatches = installedPatchList.split(" ");

			Collections.addAll(installedPatches, portalPatches);
		}

		return new ArrayList<>(installedPatches);
	}

	/**
	 * Each OSGi path gets a default only when it is unset, so explicit configuration always takes
	 * precedence. The base path is set first so the later defaults can build on it. Paths are
	 * joined by plain concatenation: a liferay.home of "/opt/liferay/" gives a modules path of
	 * "/opt/liferay/osgi/modules/". The core path gets a default only for builds below 7410.
	 */
	private static void _setupDefaultModuleDirectories(
		Context context, int buildNumberInt) {

		if (context.getLiferayHomePath() == null) {
			throw new LiferayProductCreationException(
				"liferay.home property is not set in the configuration file");
		}

		if (context.getOSGiBasePath() == null) {
			context.setProperty(
				"module.framework.base.path",
				context.getLiferayHomePath() + "osgi/");
		}

		if ((context.getOSGiCorePath() == null) &&
			(buildNumberInt < 7410)) {

			context.setProperty(
				"module.framework.core.path",
				context.getOSGiBasePath() + "core/");
		}

		if (context.getOSGiModulesPath() == null) {
			context.setProperty(
				"module.framework.modules.path",
				context.getOSGiBasePath() + "modules/");
		}

		if (context.getOSGiStaticPath() == null) {
			context.setProperty(
				"module.framework.static.path",
				context.getOSGiBasePath() + "static/");
		}

		if (context.getOSGiPortalPath() == null) {
			context.setProperty(
				"module.framework.portal.path",
				context.getOSGiBasePath() + "portal/");
		}

		if (context.getOSGiMarketplacePath() == null) {
			context.setProperty(
				"module.framework.marketplace.path",
				context.getOSGiBasePath() + "marketplace/");
		}
	}

	/**
	 * Opens portal-kernel.jar, found from the global lib and WAR paths, only to confirm that it
	 * has a manifest. The manifest itself is then discarded.
	 */
	private static void _verifyKernelJar(Context context) {
		String filePath = PathUtil.getPortalKernelJarPath(
			context.getGlobalLibPath(), context.getWarPath());

		Manifest mf;

		try (JarFile jarFile = new JarFile(filePath)) {
			mf = jarFile.getManifest();
		}
		catch (Exception e) {
			throw new LiferayProductCreationException(e.getMessage());
		}

		if (mf == null) {
			throw new LiferayProductCreationException(
				"Cannot find portal-kernel.jar. Please check the " +
					" configuration or delete the existing configuration " +
					"and run auto-discovery again.");
		}
	}

	/**
	 * Checks that liferay.home and the marketplace directory exist, plus the core directory for
	 * builds below 7410. The modules, static and portal directories are not checked.
	 */
	private static void _verifyModuleDirectories(
		Context context, int buildNumberInt) {

		if (!_fileService.folderExists(context.getLiferayHomePath())) {
			_log.error(
				"The selected directory does not exist: " +
					context.getLiferayHomePath());

			throw new LiferayProductCreationException(
				"The liferay.home property in the configuration was not " +
					"set proprerly.");
		}

		if (buildNumberInt < 7410) {
			if (!_fileService.folderExists(context.getOSGiCorePath())) {
				_log.error(
					"The selected directory does not exist: " +
						context.getOSGiCorePath());

				throw new LiferayProductCreationException(
					"The module.framework.core.path property in the " +
						"configuration was not set proprerly.");
			}
		}

		if (!_fileService.folderExists(context.getOSGiMarketplacePath())) {
			_log.error(
				"The selected directory does not exist: " +
					context.getOSGiMarketplacePath());

			throw new LiferayProductCreationException(
				"The module.framework.marketplace.path property in the " +
					"configuration was not set proprerly.");
		}
	}

	private static Logger _log = LogManager.getLogger(
		LiferayProductFactory.class);

	/**
	 * Obtained once from the registry when the class loads, then shared by every call.
	 */
	private static FileService _fileService = ServiceRegistry.getFileService();

}
