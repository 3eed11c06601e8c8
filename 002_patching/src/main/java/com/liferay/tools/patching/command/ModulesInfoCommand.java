/*
 * Prints suite information from marketplace lpkg files, then the symbolic name and version of each
 * bundle whose manifest is found under the framework paths. It runs only on binary products with
 * tunnel web and returns 1 or 2 otherwise. While it runs, lpkg files are opened as zip archives;
 * the previous archive detector is restored in the finally block on every exit, including early
 * returns and exceptions.
 */
package com.liferay.tools.patching.command;

import aQute.bnd.header.OSGiHeader;
import aQute.bnd.header.Parameters;
import aQute.bnd.version.Version;

import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.engine.PortalPatcher;
import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.validation.ManifestCollector;
import com.liferay.tools.patching.validation.MarketplaceDescriptorCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;

import lombok.SneakyThrows;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TConfig;
import net.java.truevfs.access.TFile;
import net.java.truevfs.comp.zipdriver.ZipDriver;

import org.apache.log4j.Logger;

public class ModulesInfoCommand implements Command
{
	private static Logger logger = Logger.getLogger(ModulesInfoCommand.class);
	
	public ModulesInfoCommand() { }

	@SneakyThrows
	@Override
	public final int execute(com.liferay.tools.patching.Command options)
	{
		// Remember the current archive detector, it is restored when done
		TArchiveDetector oldDetector = 	TConfig.current().getArchiveDetector();
		
		try
		{
			PatchingConfig.ensureLoaded();
			
			PatchConfig config = PatchUtils.getConfig();

			if (!(config instanceof PortalPatcher)) {
				logger.info("You can only run the modules-info command on binary products.");
				return 1;
			}

			PortalPatcher binary = (PortalPatcher) config;

			if (!binary.hasTunnelWeb()) {
				logger.error("You can only run modules-info command on Liferay DE");
				return 2;
			}

			// Open lpkg files as zip archives
			FileUtil.setArchiveDetector( new TArchiveDetector("lpkg", new ZipDriver()));

			logger.info("Loading modules framework information...");

			Map<String,Properties> suiteData = new HashMap<>();

			String basePath = PatchingConfig.getFrameworkBasePath();
			// Plain concatenation, so the base path has to end with a separator: /opt/osgi/ gives
			// /opt/osgi/marketplace.
			String marketplacePath = basePath+"marketplace";

			TFile marketplaceBase = new TFile(marketplacePath);
			// A missing folder is only logged at debug level; suiteData then stays empty and the
			// suite section prints Not available.
			if(!marketplaceBase.exists()) logger.debug("Marketplace suite auto deploy folder does not exist: "+marketplacePath);
			else {
				List<TFile> files = new ArrayList<>();
				logger.debug("Looking for LPKG files at "+marketplacePath);
				FileUtil.collectFiles(files, marketplacePath);
				suiteData.putAll(new MarketplaceDescriptorCollector(files).getPropertiesByPath());
			}

			printSuiteInfo(suiteData);

			logger.info("Fetching bundle information...");
			logger.info("");

			Map<String,Attributes> manifests = new HashMap<>();

			String frameworkBasePath = PatchingConfig.getFrameworkBasePath();
			String frameworkModulesPath = PatchingConfig.getFrameworkModulesPath();
			String frameworkPortalPath = PatchingConfig.getFrameworkPortalPath();
			
			List<TFile> files = new ArrayList<>();
			// The modules and portal paths are collected on their own only when they do not begin
			// with the base path, which is always collected below.
			if(!frameworkModulesPath.startsWith(frameworkBasePath)) {
				logger.debug("Looking for module files at "+frameworkModulesPath);
				FileUtil.collectFiles(files, frameworkModulesPath);
			}
			if(!frameworkPortalPath.startsWith(frameworkBasePath)) {
				logger.debug("Looking for module files at "+frameworkPortalPath);
				FileUtil.collectFiles(files, frameworkPortalPath);
			}
			logger.debug("Looking for module files at "+frameworkBasePath);
			FileUtil.collectFiles(files, frameworkBasePath);

			manifests.putAll(new ManifestCollector(files).getManifestsByPath());

			printModuleVersions(manifests);

			return 0;

		} finally
		{
			FileUtil.setArchiveDetector(oldDetector);
		}
	}

	/**
	 * Each bundle line shows the first key of the parsed Bundle-SymbolicName header, which drops
	 * directives, so 'com.example;singleton:=true' becomes com.example, followed by the bnd-parsed
	 * Bundle-Version. Lines follow HashMap iteration order, and the closing count is the number of
	 * manifests in the map.
	 */
	private static void printModuleVersions(Map<String, Attributes> manifests) {
		
		logger.info("Module versions:");

		for (Map.Entry<String, Attributes> entry : manifests.entrySet()) {
			Attributes attributes = entry.getValue();
			String symbolicNameTag = attributes.getValue("Bundle-SymbolicName");

			Parameters symbolicNames = OSGiHeader.parseHeader(symbolicNameTag);

			String name = symbolicNames.keySet().iterator().next();
			Version version = Version.parseVersion(attributes.getValue("Bundle-Version"));

			StringBuilder builder = new StringBuilder(5);
			builder.append(" ");
			builder.append(" ");
			builder.append(name);
			builder.append(":");
			builder.append(version);		
			
			logger.info(builder.toString());

		}

		logger.info("");

		logger.info("  * Number of processed bundles: "+manifests.size());

		logger.info("");
	}

	/**
	 * Each properties entry becomes '  * category: title:version'; an empty map prints a single
	 * Not available line instead.
	 */
	private static void printSuiteInfo(Map<String, Properties> suiteData) {
		logger.info("Suite information:");

		if (suiteData.isEmpty()) {
			logger.info("  * Not available");
			logger.info("");
			return;
		}

		for (Map.Entry<String, Properties> entry : suiteData.entrySet()) {
			Properties properties = entry.getValue();
			
			StringBuilder builder = new StringBuilder(7);
			builder.append("  * ");
			builder.append(properties.getProperty("category"));
			builder.append(":");
			builder.append(" ");
			builder.append(properties.getProperty("title"));		
			builder.append(":");
			builder.append(properties.getProperty("version"));
			
			logger.info(builder.toString());
		}

		logger.info("");
	}
}
