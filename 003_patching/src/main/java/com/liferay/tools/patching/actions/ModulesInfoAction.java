/*
 * Prints marketplace suite information and OSGi bundle versions for binary products whose
 * isLiferay7 is true. run saves the current TrueVFS archive detector and restores it in a finally
 * block, because modulesInfo replaces it with one that treats ".lpkg" files as ZIP archives.
 * modulesInfo collects suite properties from the marketplace folder and manifest attributes from
 * the module folders, then prints each map. It returns 1 for a non-binary product, 2 when
 * isLiferay7 is false, and 0 otherwise.
 */
package com.liferay.tools.patching.actions;

import aQute.bnd.header.OSGiHeader;
import aQute.bnd.header.Parameters;
import aQute.bnd.version.Version;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.modules.LPKGFileProcessor;
import com.liferay.tools.patching.modules.ModuleFileProcessor;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.ProductUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TConfig;
import net.java.truevfs.access.TFile;
import net.java.truevfs.comp.zipdriver.ZipDriver;

import org.apache.log4j.Logger;

/**
 * This action prints the DE modules and suite information.
 *
 */
public class ModulesInfoAction implements PatchingAction {

	public int modulesInfo(Command command) throws Exception {
		Configuration.failIfNotConfigured();

		Product generalProduct = ProductUtil.getProduct();

		if (!(generalProduct instanceof BinaryProduct)) {
			_log.info(
				"You can only run the modules-info command on binary " +
					"products.");

			return 1;
		}

		BinaryProduct product = (BinaryProduct)generalProduct;

		if (!product.isLiferay7()) {
			_log.error("You can only run modules-info command on Liferay DE");

			return 2;
		}

		// Maps the "lpkg" extension to the ZIP driver, so that LPKG packages are listed and read
		// as archives by FileUtil.
		TArchiveDetector lpkgArchiveDetector = new TArchiveDetector(
			"lpkg", new ZipDriver());

		FileUtil.changeArchiveDetector(lpkgArchiveDetector);

		_log.info("Loading modules framework information...");

		Map<String, Properties> suitePropertiesMap = new HashMap<String, Properties>();

		_findSuitePropertiesMap(suitePropertiesMap);

		_printSuitesInfo(suitePropertiesMap);

		_log.info("Fetching bundle information...");
		_log.info("");

		Map<String, Attributes> moduleAttributesMap = new HashMap<String, Attributes>();

		_findModuleAttributes(moduleAttributesMap);

		_printModulesInfo(moduleAttributesMap);

		return 0;
	}

	@Override
	public int run(Command command) throws Exception {
		// The detector is captured before modulesInfo changes it and is restored even when
		// modulesInfo throws.
		TArchiveDetector defaultAD =
			TConfig.current().getArchiveDetector();

		int result = -1;

		try {
			result = modulesInfo(command);
		}
		finally {
			FileUtil.changeArchiveDetector(defaultAD);
		}

		return result;
	}

	private void _findModuleAttributes(
			Map<String, Attributes> moduleAttributesMap)
		throws IOException {

		String basePath = Configuration.getOSGiBasePath();

		String modulesPath = Configuration.getOSGiModulesPath();

		String portalPath = Configuration.getOSGiPortalPath();

		Collection<TFile> files = new ArrayList<TFile>();

		// The modules and portal paths are scanned separately only when they do not start with
		// basePath. Paths under basePath are left to the final basePath scan.
		if (!modulesPath.startsWith(basePath)) {
			_log.debug("Looking for module files at " + modulesPath);

			FileUtil.listFiles(files, modulesPath);
		}

		if (!portalPath.startsWith(basePath)) {
			_log.debug("Looking for module files at " + portalPath);

			FileUtil.listFiles(files, portalPath);
		}

		_log.debug("Looking for module files at " + basePath);

		FileUtil.listFiles(files, basePath);

		ModuleFileProcessor moduleFileProcessor = new ModuleFileProcessor(files);

		moduleAttributesMap.putAll(moduleFileProcessor.getModuleAttributesMap());
	}

	private void _findSuitePropertiesMap(Map<String, Properties> suitePropertiesMap)
		throws IOException {

		// The folder name is appended directly, so the OSGi base path must end with a separator.
		String basePath = Configuration.getOSGiBasePath() + "marketplace";

		TFile marketPlaceFolder = new TFile(basePath);

		// A missing marketplace folder leaves the map empty, and _printSuitesInfo then prints "Not
		// available".
		if (!marketPlaceFolder.exists()) {
			_log.debug(
				"Marketplace suite auto deploy folder does not exist: " +
					basePath);

			return;
		}

		Collection<TFile> files = new ArrayList<TFile>();

		_log.debug("Looking for LPKG files at " + basePath);

		FileUtil.listFiles(files, basePath);

		LPKGFileProcessor lpkgFileProcessor = new LPKGFileProcessor(files);

		suitePropertiesMap.putAll(lpkgFileProcessor.getSuitePropertiesMap());
	}

	private void _printModulesInfo(Map<String, Attributes> moduleAttributesMap) {
		_log.info("Module versions:");

		// HashMap iteration order is not defined, so bundles are printed unsorted.
		for (Map.Entry<String, Attributes> moduleAttributes :
				moduleAttributesMap.entrySet()) {

			Attributes attributes = moduleAttributes.getValue();

			String bundleSymbolicNameAttributeValue = attributes.getValue(
				"Bundle-SymbolicName");

			// Bundle-SymbolicName may carry directives. Parsing the header and taking the first
			// key keeps only the name, so "com.example.foo;singleton:=true" prints as
			// "com.example.foo".
			Parameters parameters = OSGiHeader.parseHeader(
				bundleSymbolicNameAttributeValue);

			Set<String> bundleSymbolicNameSet = parameters.keySet();

			Iterator<String> bundleSymbolicNameIterator =
				bundleSymbolicNameSet.iterator();

			String bundleSymbolicName = bundleSymbolicNameIterator.next();

			String bundleVersionAttributeValue = attributes.getValue(
				"Bundle-Version");

			// The version is printed in bnd's parsed form rather than as the raw manifest text.
			Version bundleVersion = Version.parseVersion(
				bundleVersionAttributeValue);

			StringBuilder sb = new StringBuilder(5);

			sb.append(" ");
			sb.append(" ");
			sb.append(bundleSymbolicName);
			sb.append(":");
			sb.append(bundleVersion);

			_log.info(sb.toString());
		}

		_log.info("");
		_log.info(
			"  * Number of processed bundles: " +
				moduleAttributesMap.size());

		_log.info("");
	}

	private void _printSuitesInfo(
		Map<String, Properties> suitePropertiesMap) {

		_log.info("Suite information:");

		if (suitePropertiesMap.isEmpty()) {
			_log.info("  * Not available");
			_log.info("");

			return;
		}

		for (Map.Entry<String, Properties> suiteProperties :
			suitePropertiesMap.entrySet()) {

			Properties properties = suiteProperties.getValue();

			StringBuilder sb = new StringBuilder(7);

			sb.append("  * ");
			// Each line reads "  * category: title:version". A missing property prints as "null".
			sb.append(properties.getProperty("category"));
			sb.append(":");
			sb.append(" ");
			sb.append(properties.getProperty("title"));
			sb.append(":");
			sb.append(properties.getProperty("version"));

			_log.info(sb.toString());
		}

		_log.info("");
	}

	private static Logger _log = Logger.getLogger(
		ModulesInfoAction.class);

}
