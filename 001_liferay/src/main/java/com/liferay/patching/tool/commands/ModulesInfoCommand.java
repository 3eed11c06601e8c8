/*
 * Prints the installed Marketplace suites and the OSGi module versions of the Liferay
 * installation. execute builds two archive processors from paths configured in the context: one
 * over module files gathered from the OSGi base, modules and portal folders, and one over LPKG
 * files in the Marketplace auto-deploy folder. It then prints the suite lines followed by the
 * module lines. Both creators throw ModulesInfoCommandException when a path is missing from the
 * configuration or absent on disk, and execute wraps that in a CommandException. Each print method
 * sorts its lines with a locale-aware Collator, so output order does not depend on map iteration
 * order.
 */
package com.liferay.patching.tool.commands;

import aQute.bnd.header.OSGiHeader;
import aQute.bnd.header.Parameters;
import aQute.bnd.version.Version;

import com.liferay.patching.tool.error.command.CommandException;
import com.liferay.patching.tool.error.command.ModulesInfoCommandException;
import com.liferay.patching.tool.lrarchive.LRArchiveProcessor;
import com.liferay.patching.tool.lrarchive.ModuleInfoFilesProcessor;
import com.liferay.patching.tool.lrarchive.SuiteInfoFilesProcessor;
import com.liferay.patching.tool.service.FileService;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.patching.tool.util.StringBundler;
import com.liferay.tools.patching.util.StringUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * To print information about modules and suites this class is used.
 *
 */
public class ModulesInfoCommand extends BaseCommand {
	private static final Logger _log = LogManager.getLogger(ModulesInfoCommand.class);

	private static final FileService _fileService = ServiceRegistry.getFileService();

	@Override
	public void execute() {
		try {
			ctx.getLiferayProduct();
			
			// Both processors are created before anything is printed, so a missing folder aborts
			// the command without partial output.
			LRArchiveProcessor moduleInfoFilesProcessor = _createModuleInfoFilesProcessor();
			
			LRArchiveProcessor suiteInfoFilesProcessor = _createSuiteInfoFilesProcessor();
			
			_log.info("Suite information:");
			
			_printSuitesInfo(suiteInfoFilesProcessor.getSuitePropertiesMap());
			
			_log.info("");

			_log.info("Module versions:");

			_printModulesInfo(moduleInfoFilesProcessor.getModuleAttributesMap());
			
			_log.info("");
		} catch (ModulesInfoCommandException mice) {
			throw new CommandException(mice);
		}
	}

	/**
	 * Processing only module information.
	 *
	 * @return ModuleInfoFilesProcessor
	 * @throws ModulesInfoCommandException An exception which can be thrown while
	 *                                     finding the module files
	 */
	private ModuleInfoFilesProcessor _createModuleInfoFilesProcessor() throws ModulesInfoCommandException {

		// OSGi

		String basePath = ctx.getOSGiBasePath();

		// The base path is mandatory, while the modules and portal paths are optional and may be
		// null.
		if (basePath == null) {
			throw new ModulesInfoCommandException("Missing config element: module.framework.base.path");
		}
		String modulesPath = ctx.getOSGiModulesPath();
		String portalPath = ctx.getOSGiPortalPath();

		Path p = null;

		if (basePath != null) {
			p = Paths.get(basePath);
		}

		if (p != null && (!Files.notExists(p))) {
			// One set collects the files from every searched folder; as a HashSet, it keeps a file
			// found under two folders only once.
			Set<Path> paths = new HashSet<>();

			try {
				// An extra folder is searched only when it is set and does not start with the base
				// path string; one that does start with it is left to the base path search below.
				if (!StringUtil.isNull(modulesPath) && (!modulesPath.startsWith(basePath))) {
					if (Files.notExists(Paths.get(modulesPath))) {
						String message = "Modules folder does not exist: " + modulesPath;

						_log.debug(message);

						throw new ModulesInfoCommandException(message);
					}

					_findModuleFiles(modulesPath, paths);
				}

				if (!StringUtil.isNull(portalPath) && (!portalPath.startsWith(basePath))) {

					if (Files.notExists(Paths.get(portalPath))) {
						String message = "Portal folder does not exist: " + portalPath;

						_log.debug(message);

						throw new ModulesInfoCommandException(message);
					}

					_findModuleFiles(portalPath, paths);
				}

				// The base folder is searched last, after any extra folders.
				_findModuleFiles(basePath, paths);
			} catch (ModulesInfoCommandException mice) {
				// Any lookup failure, including a missing extra folder, is logged in detail at
				// debug level and replaced by a generic message for the user.
				String message = "Error during finding modules";

				_log.debug(message + ": " + mice);

				throw new ModulesInfoCommandException(message);
			}

			// Keeps only paths whose text does not contain the osgi/state segment, built with the
			// platform separator, so files under an OSGi state folder are dropped before
			// processing.
			Predicate<Path> inIgnoredDir = path -> (!path.toString().contains(Paths.get("osgi", "state").toString()));

			Stream<Path> pathStream = paths.stream();
			paths = pathStream.filter(inIgnoredDir).collect(Collectors.toSet());

			return new ModuleInfoFilesProcessor(paths);
		} else {
			String message = "OSGi folder does not exist: " + basePath;

			_log.debug(message);

			throw new ModulesInfoCommandException(message);
		}
	}

	/**
	 * Processing only suite information.
	 *
	 * @return SuiteInfoFilesProcessor
	 * @throws ModulesInfoCommandException An exception which can be thrown while
	 *                                     finding the LPKG files
	 */
	private SuiteInfoFilesProcessor _createSuiteInfoFilesProcessor() throws ModulesInfoCommandException {

		// Marketplace suite autodeploy path

		String marketPlacePath = ctx.getOSGiMarketplacePath();

		if (marketPlacePath == null) {
			throw new ModulesInfoCommandException("Missing config element: module.framework.marketplace.path");
		}

		Path p = Paths.get(marketPlacePath);

		if (Files.notExists(p)) {
			String message = "Marketplace suite auto deploy folder does not exist: " + marketPlacePath;

			_log.debug(message);

			throw new ModulesInfoCommandException(message);
		}

		try {
			_log.debug("Looking for LPKG files at " + marketPlacePath);

			Set<Path> paths = _fileService.listFiles(marketPlacePath);

			_log.debug(paths.size() + " files found in " + marketPlacePath);

			// Only files with the lpkg extension reach the suite processor; the debug lines report
			// the counts before and after this filter.
			Set<Path> lpkgPaths = _fileService.filterFiles(paths, "lpkg");

			SuiteInfoFilesProcessor lpkgFileProcessor = new SuiteInfoFilesProcessor(lpkgPaths);

			_log.debug(lpkgFileProcessor.size() + " LPKG files found in " + marketPlacePath);

			return lpkgFileProcessor;
		} catch (IOException ioe) {
			String message = String.format("Error during finding modules in %s", marketPlacePath);

			_log.debug(message);

			// Here the I/O error text goes into the thrown message, whereas the module search
			// keeps its detail at debug level.
			throw new ModulesInfoCommandException(message + ": " + ioe);
		}
	}

	/**
	 * Adds every file listed under searchInPath to the shared paths set, and a null listing adds
	 * nothing. A listing failure becomes a ModulesInfoCommandException whose message names the
	 * folder.
	 */
	private void _findModuleFiles(String searchInPath, Set<Path> paths) throws ModulesInfoCommandException {
		_log.debug("Looking for module files at " + searchInPath);

		Set<Path> subPaths;

		try {
			subPaths = _fileService.listFiles(searchInPath);
		} catch (Exception e) {
			String eMessage = e.getMessage();

			String accessDeniedPrefix = "java.nio.file.AccessDeniedException: ";

			// The exception class name is replaced by a shorter label, so
			// "java.nio.file.AccessDeniedException: /opt/osgi" becomes "Access Denied: /opt/osgi".
			if (eMessage != null && eMessage.contains(accessDeniedPrefix)) {
				eMessage = eMessage.replace(accessDeniedPrefix, "Access Denied: ");
			}

			throw new ModulesInfoCommandException(
				String.format("Could not list module files in %s: %s", searchInPath, eMessage));
		}

		if (subPaths != null) {
			_log.debug(subPaths.size() + " files found in " + searchInPath);
			
			paths.addAll(subPaths);
		}
	}

	/**
	 * Prints one line per module: two spaces, the bundle symbolic name and the parsed version. For
	 * example, Bundle-SymbolicName "com.example.web;singleton:=true" with Bundle-Version "1.0.3"
	 * gives "  com.example.web:1.0.3".
	 */
	private void _printModulesInfo(Map<String, Attributes> moduleAttributesMap) {
		Set<String> modules = new TreeSet<>(Collator.getInstance());

		for (Map.Entry<String, Attributes> moduleAttributes : moduleAttributesMap.entrySet()) {
			Attributes attributes = moduleAttributes.getValue();

			String bundleSymbolicNameAttributeValue = attributes.getValue("Bundle-SymbolicName");

			// Parsing the header and taking its first key strips directives such as
			// singleton:=true from the name.
			Parameters parameters = OSGiHeader.parseHeader(bundleSymbolicNameAttributeValue);

			Set<String> bundleSymbolicNameSet = parameters.keySet();

			Iterator<String> bundleSymbolicNameIterator = bundleSymbolicNameSet.iterator();

			String bundleSymbolicName = bundleSymbolicNameIterator.next();

			String bundleVersionAttributeValue = attributes.getValue("Bundle-Version");

			Version bundleVersion = Version.parseVersion(bundleVersionAttributeValue);

			StringBundler sb = new StringBundler(5);
			sb.append(" ");
			sb.append(" ");
			sb.append(bundleSymbolicName);
			sb.append(":");
			sb.append(bundleVersion);

			// The TreeSet drops identical lines, so the bundle count printed below, taken from the
			// map size, can exceed the number of lines shown.
			modules.add(sb.toString());
		}

		modules.forEach(_log::info);

		_log.info("");

		_log.info("  * Number of processed bundles: " + moduleAttributesMap.size());
	}
	
	/**
	 * Prints one line per suite as "  * category: title:version", read from its properties, or a
	 * single "Not available" line when no suite was found.
	 */
	private void _printSuitesInfo(Map <String, Properties> suitePropertiesMap) {
		if (suitePropertiesMap.isEmpty()) {
			_log.info("  * Not available");
			
			return;
		}
		
		Set<String> suites = new TreeSet<>(Collator.getInstance());
		
		for (Map.Entry<String, Properties> suiteProperties : suitePropertiesMap.entrySet()) {
			Properties properties = suiteProperties.getValue();
			
			StringBundler sb = new StringBundler(7);
			
			sb.append("  * ");
			sb.append(properties.getProperty("category"));
			sb.append(":");
			sb.append(" ");
			sb.append(properties.getProperty("title"));
			sb.append(":");
			sb.append(properties.getProperty("version"));
			
			suites.add(sb.toString());
		}
		
		suites.forEach(_log::info);
	}
}
