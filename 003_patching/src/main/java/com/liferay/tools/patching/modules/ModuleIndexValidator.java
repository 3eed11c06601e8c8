/*
 * Runs the target platform indexer client in a separate JVM to check the deployment's module
 * folders, and records whether the check passed. doValidation builds the argument list from
 * Configuration, verifies that the four required JARs exist, runs the process through
 * JavaProcessRunner, and then searches the output for a success marker. isSuccessValidation
 * reflects a result only after doValidation has run.
 */
package com.liferay.tools.patching.modules;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.util.OSUtil;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * To validate the deployment folder index through module framework
 *
 */
public class ModuleIndexValidator {

	public void doValidation() throws ConfigurationException {
		_log.info(
			"Deployment validation started. This may take a few minutes.");

		// Arguments are joined with '#' and split apart again below, so a path or option value
		// that contains '#' would be broken into separate arguments.
		StringBuilder command = new StringBuilder(8);

		command.append("-classpath");
		command.append("#");
		command.append(_generateClasspath());

		command.append("#");
		command.append(_generateJavaOpts());

		command.append("#");
		command.append(
			"com.liferay.portal.tools.target.platform.indexer.");
		command.append("client.TargetPlatformIndexerClient");

		// The resulting argument order is -classpath, the classpath, the seven -D options, then
		// the main class name.
		JavaProcessRunner indexValidator = new JavaProcessRunner(
			command.toString().split("#"));

		indexValidator.runProcess();

		// The exit code is only logged here; the success flag depends on the output text alone.
		if (indexValidator.getProcessResult() != 0) {
			_log.error("Something went wrong during the platform index validation");
		}

		String output = indexValidator.getProcessOutput();

		if (_isValidationSuccess(output)) {
			// _success is only ever set to true, so a later failing run on the same instance does
			// not reset it.
			_success = true;
		}

		_log.debug("Output of the platform index validation:");
		_log.debug(output);
	}

	public boolean isSuccessValidation() {
		return _success;
	}

	private String _generateClasspath() throws ConfigurationException {
		// Paths are built by plain concatenation, so the configured home and indexer paths are
		// expected to end with a separator.
		String targetPlatformPath = Configuration.getProperty(
			"target.platform.indexer.path",
			Configuration.getLiferayHomePath().concat(
				"tools/portal-tools-target-platform-indexer-client/"));

		// Order matters: _validatePaths chooses its error message by position, with 0 and 3 being
		// OSGi core JARs and 1 and 2 being indexer JARs.
		String[] jars = {
			Configuration.getOSGiCorePath().concat(
				"com.liferay.portal.bootstrap.jar"),

			targetPlatformPath.concat(
				"com.liferay.portal.target.platform.indexer.jar"),

			targetPlatformPath.concat(
				"com.liferay.portal.tools.target.platform.indexer.client.jar"),

			Configuration.getOSGiCorePath().concat(
				"org.eclipse.osgi.jar")
		};

		_validatePaths(jars);

		// Classpath entries use the platform path separator, ';' on Windows and ':' elsewhere.
		String cpSeparator = ":";

		if (OSUtil.isWindows()) {
			cpSeparator = ";";
		}

		StringBuilder sb = new StringBuilder(jars.length * 2);

		for (String jar : jars) {
			sb.append(jar);
			sb.append(cpSeparator);
		}

		// Removes the separator added after the last JAR; jars always has four entries, so there
		// is always one to remove.
		sb.setLength(sb.length() - 1);

		return sb.toString();
	}

	private String _generateJavaOpts() {
		StringBuilder sb = new StringBuilder(20);

		sb.append("-Dliferay.home=");
		sb.append(Configuration.getLiferayHomePath());

		sb.append("#");
		sb.append("-Dportal.lib.dir=");
		sb.append(Configuration.getWarPath().concat("WEB-INF/lib/"));

		sb.append("#");
		sb.append("-Dstop.wait.timeout=");
		// The timeout defaults to 30000 when the property is unset.
		sb.append(
			Configuration.getProperty(
				"module.framework.stop.wait.timeout", "30000"));

		sb.append("#");
		sb.append("-Dmodule.framework.static.dir=");
		sb.append(Configuration.getOSGiStaticPath());

		sb.append("#");
		sb.append("-Dmodule.framework.modules.dir=");
		sb.append(Configuration.getOSGiModulesPath());

		sb.append("#");
		sb.append("-Dmodule.framework.portal.dir=");
		sb.append(Configuration.getOSGiPortalPath());

		sb.append("#");
		sb.append("-Dmodule.framework.marketplace.dir=");
		sb.append(Configuration.getOSGiMarketplacePath());

		return sb.toString();
	}

	private boolean _isValidationSuccess(String validatorOutput) {
		// The match is a plain case-sensitive substring check over stdout and stderr together,
		// because JavaProcessRunner merges the two streams.
		return validatorOutput.contains(
			"== Successfully validated");
	}

	private void _validatePaths(String[] jars)
		throws ConfigurationException {

		for (int i = 0; i < jars.length; i++) {
			// Stops at the first missing JAR, logging which property to set before throwing; later
			// JARs are not checked.
			if (!new File(jars[i]).exists()) {
				switch (i) {
					case 0:
					case 3:
						_log.error(
							jars[i] +
								" not found. Please specify the \"" +
								"module.framework.core.path" +
								"\" property in the Patching Tool " +
								"configuration."
							);

						break;

					case 1:
					case 2:
						_log.error(
							jars[i] +
								" not found. Please specify the \"" +
								"target.platform.indexer.path" +
								"\" property in the Patching Tool " +
								"configuration."
							);

						break;

					// Never reached with the four-entry array, since each index from 0 to 3 has
					// its own case.
					default:
						_log.error(
							jars[i] +
								" not found. Please specify the \"" +
								"liferay.home" +
								"\" property in the Patching Tool " +
								"configuration."
							);

						break;
				}

				throw new ConfigurationException(
					"Missing target platform indexer file");
			}
		}
	}

	private static Logger _log = Logger.getLogger(ModuleIndexValidator.class);

	private boolean _success;

}
