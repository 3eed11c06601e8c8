/*
 * Runs the target platform indexer client in a separate JVM and records whether its output reports
 * success. validate builds the arguments, which are the classpath, system properties for the
 * Liferay home, portal lib folder and module framework folders, and then the main class. It hands
 * them to ProcessRunner, and isValid reports the result afterwards. buildClasspath first checks
 * that the four required JARs exist. All paths come from PatchingConfig, so a profile must be
 * loaded first.
 */
package com.liferay.tools.patching.validation;

import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.config.PatchingException;
import com.liferay.tools.patching.file.OsUtil;

import java.io.File;

import org.apache.log4j.Logger;

public class PlatformIndexValidator {
	private static Logger logger = Logger.getLogger(PlatformIndexValidator.class);
	/**
	 * This stays false until validate finds the success marker, and no later call resets it.
	 */
	private boolean valid;
	
	public final void validate() throws PatchingException
	{
		logger.info("Deployment validation started. This may take a few minutes.");
		
		// arguments are joined with '#' and split again before starting the process
		StringBuilder commandLine;
		(commandLine = new StringBuilder(8)).append("-classpath");
		commandLine.append("#");
		commandLine.append(buildClasspath());
		commandLine.append("#");
		
		StringBuilder systemProperties;
		(systemProperties = new StringBuilder(20)).append("-Dliferay.home=");
		systemProperties.append(PatchingConfig.getLiferayHome());
		systemProperties.append("#");
		systemProperties.append("-Dportal.lib.dir=");
		systemProperties.append(PatchingConfig.getWarPath().concat("WEB-INF/lib/"));
		systemProperties.append("#");
		systemProperties.append("-Dstop.wait.timeout=");
		// module.framework.stop.wait.timeout defaults to 30000 when it is unset; the directory
		// values already end in a slash from PatchingConfig's getters.
		systemProperties.append(PatchingConfig.getProperty("module.framework.stop.wait.timeout", "30000"));
		systemProperties.append("#");
		systemProperties.append("-Dmodule.framework.static.dir=");
		systemProperties.append(PatchingConfig.getFrameworkStaticPath());
		systemProperties.append("#");
		systemProperties.append("-Dmodule.framework.modules.dir=");
		systemProperties.append(PatchingConfig.getFrameworkModulesPath());
		systemProperties.append("#");
		systemProperties.append("-Dmodule.framework.portal.dir=");
		systemProperties.append(PatchingConfig.getFrameworkPortalPath());
		systemProperties.append("#");
		systemProperties.append("-Dmodule.framework.marketplace.dir=");
		systemProperties.append(PatchingConfig.getFrameworkMarketplacePath());
		
		// The last system property has no trailing '#', so one is added here to separate it from
		// the main class name.
		commandLine.append(systemProperties.toString());
		commandLine.append("#");
		commandLine.append("com.liferay.portal.tools.target.platform.indexer.");
		commandLine.append("client.TargetPlatformIndexerClient");
		
		ProcessRunner processRunner;
		(processRunner = new ProcessRunner(commandLine.toString().split("#"))).run();
		// A non-zero exit is only logged. Validity depends on the output marker alone.
		if (processRunner.getExitCode() != 0) {
			logger.error("Something went wrong during the platform index validation");
		}
		String output = processRunner.getOutput();
		if (output.contains("== Successfully validated")) {
			this.valid = true;
		}
		logger.debug("Output of the platform index validation:");
		logger.debug(output);
	}
	
	public final boolean isValid()
	{
		return this.valid;
	}
	
	private String buildClasspath() throws PatchingException
	{
		// The indexer path defaults to the client folder under the Liferay home and is used only
		// when the property is absent.
		String indexerPath = PatchingConfig.getProperty("target.platform.indexer.path", PatchingConfig.getLiferayHome().concat("tools/portal-tools-target-platform-indexer-client/"));
		// The order matters here. Entries 0 and 3 live under the framework core path and entries 1
		// and 2 under the indexer path. The switch below uses these positions to name the property
		// that should be set.
		String[] jarPaths = new String[] { PatchingConfig.getFrameworkCorePath().concat("com.liferay.portal.bootstrap.jar"), indexerPath.concat("com.liferay.portal.target.platform.indexer.jar"), indexerPath.concat("com.liferay.portal.tools.target.platform.indexer.client.jar"), PatchingConfig.getFrameworkCorePath().concat("org.eclipse.osgi.jar") };
		for (int i = 0; i < jarPaths.length; i++)
		{
			if (!new File(jarPaths[i]).exists()) {
				switch (i)
				{
				case 1: 
				case 2: 
					logger.error(jarPaths[i] + " not found. Please specify the \"target.platform.indexer.path" + "\" property in the Patching Tool configuration.");
					
					break;
				default: 
					logger.error(jarPaths[i] + " not found. Please specify the \"module.framework.core.path" + "\" property in the Patching Tool configuration.");
				}
				// The first missing JAR ends the check.
				throw new PatchingException("Missing target platform indexer file");
			}
		}
		String separator = ":";
		// The classpath separator is ':' or, when OsUtil.isWindows reports Windows, ';'.
		if (OsUtil.isWindows()) {
			separator = ";";
		}
		StringBuilder classpath;
		classpath = new StringBuilder(8);
		for (int i = 0; i < jarPaths.length; i++)
		{
			classpath.append(jarPaths[i]);
			classpath.append(separator);
		}
		// This drops the trailing separator. The array always has four entries, so there is always
		// one to remove.
		classpath.setLength(classpath.length() - 1);
		
		return classpath.toString();
	}
}
