/*
 * Finds a jar of internal modules and loads it into the running tool. In development mode a fixed
 * jar path is used. Otherwise update asks SimpleDownloadUtil for the version named in the remote
 * latest-version file and downloads that jar into lib/internal-modules unless it is already there.
 * If that fails, the highest-versioned cached jar is used. The chosen jar is opened in its own
 * class loader, and init is invoked reflectively on its Modules class.
 */
package com.liferay.tools.patching.internal;

import com.liferay.tools.patching.configuration.Configuration;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class InitUtil {

	public static void init() {
		File file = null;

		// The development path is taken even if the jar is absent, since the remote and cached
		// lookups below only run while file is still null.
		if (Configuration.getBooleanProperty("development.mode", false)) {
			file = new File(
				"lib/internal-modules/patching-tool-internal-modules.jar");
		}

		if (file == null) {
			file = update();
		}

		if (file == null) {
			file = _getLatestInternal();
		}

		if (file == null) {
			_log.error("Couldn't find the internal modules .jar file.");
		}

		if (file != null) {
			try {
				_log.debug(
					"Using internal modules .jar file: " +
						file.getCanonicalPath());
			}
			catch (Exception e) {
				_log.debug(e, e);
			}

			_loadModules(file);
		}
	}

	public static File update() {
		File file = null;

		try {
			String latest = SimpleDownloadUtil.getRemoteFileContents(
				INTERNAL_MODULES_PATH + LATEST_FILE);

			String jarName =
				"patching-tool-internal-modules-" + latest + ".jar";

			file = new File("lib/internal-modules/" + jarName);

			// Creates lib/internal-modules on first run so the download has a folder to write
			// into.
			file.getParentFile().mkdirs();

			// A jar that is already cached is reused without contacting the server again.
			if (!file.exists()) {
				SimpleDownloadUtil.downloadFile(
					INTERNAL_MODULES_PATH + jarName, file);
			}
		}
		catch (Exception e) {
			_log.error(
				"Couldn't download the latest internal modules. " +
					"Please check the logs for more information. Continuing " +
						"with latest locally available version.");
			_log.debug(e);

			// A failure returns null so init falls back to the newest cached jar.
			file = null;
		}

		return file;
	}
	
	private static File _getLatestInternal() {
		File folder = new File("lib/internal-modules");

		if (!folder.exists()) {
			return null;
		}

		String[] files = folder.list();

		// Sorting by version order means the loop from the end meets the highest-versioned
		// matching jar first.
		Arrays.sort(files, InitUtil::_compareNames);

		for (int i = files.length - 1;i >= 0; i--) {
			if (files[i].startsWith("patching-tool-internal-modules") &&
				files[i].endsWith(".jar")) {

				return new File("lib/internal-modules/" + files[i]);
			}
		}

		return null;
	}

	private static int _compareNames(String a, String b) {
		// Splits wherever a digit meets a non-digit, so "modules-10.jar" becomes "modules-", "10",
		// ".jar".
		String regex = "(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)";

		String[] aParts = a.split(regex);
		String[] bParts = b.split(regex);

		for (int i = 0; i < Math.min(aParts.length, bParts.length); i++) {
			int result;

			// Numeric runs compare by value, so 10 sorts after 9, where a plain string comparison
			// would put "10" before "9". BigInteger avoids overflow on long digit runs.
			if (aParts[i].matches("\\d+") && bParts[i].matches("\\d+")) {
				result = new BigInteger(aParts[i]).compareTo(
					new BigInteger(bParts[i]));
			}
			else {
				result = aParts[i].compareTo(bParts[i]);
			}

			if (result != 0) {
				return result;
			}
		}

		// When every shared part is equal, the name with fewer parts sorts first.
		return aParts.length - bParts.length;
	}

	private static void _loadModules(File jar) {
		try {
			URLClassLoader loader = new URLClassLoader(
				new URL[] {jar.toURI().toURL()});

			// Passing true runs the class's static initializers while it is being loaded.
			Class<?> clazz = Class.forName(
				"com.liferay.tools.patching.internal.Modules", true, loader);

			Method m = clazz.getDeclaredMethod("init");

			// Any loading or invocation failure is logged and not rethrown, so the tool keeps
			// running without the modules.
			m.invoke(clazz.newInstance());
		}
		catch (Exception e) {
			_log.error(e, e);
		}
	}

	public static final String INTERNAL_MODULES_PATH =
		"patching-tool/internal-modules/";

	public static final String LATEST_FILE = "LATEST.txt";

	private static Logger _log = Logger.getLogger(InitUtil.class);

}
