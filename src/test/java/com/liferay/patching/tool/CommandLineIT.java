/*
 * Runs the command line's main class through ToolHome.runClass from a tool home inside a temporary
 * portal installation, then checks exit codes, printed output and the files left in the
 * installation. Each test builds its home with _home, which runs helper scripts to lay out the
 * portal and patch folders and, when asked, appends their output and the patches folder to
 * default.properties. _assertRun pairs one run with checks on exit code and output text. _war and
 * _webInf map relative paths into the portal's ROOT web app. Installs that must succeed are done
 * in-process by _installBehindTheSignatureCheck, so later runs see the patched state.
 */
package com.liferay.patching.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.tools.patching.ToolHome;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The newer command line, started as a user starts it from the tool home, on
 * the 7.x stand-in installation of stubs/.
 */
public class CommandLineIT {

	@Test
	public void testAutoDiscovery() throws Exception {
		ToolHome home = _home(false);

		// The tool home's lib folder holds no portal-kernel.jar, so discovery fails with exit 1.
		_assertRun(
			home, 1, "portal-kernel.jar hasn't been detected", "auto-discovery",
			home.getDir().resolve("lib").toString());

		String portal = _dir.resolve("portal").toString();

		// On the portal folder, discovery writes default.properties with war.path set to the ROOT
		// web app under the portal's tomcat folder.
		ToolHome.Result result = home.runClass(_MAIN, "auto-discovery", portal);

		assertEquals(0, result.exit, result.toString());
		assertTrue(
			_read(home.getDir().resolve("default.properties")).contains(
				"war.path=" + portal + "/tomcat/webapps/ROOT/"),
			result.toString());

		// A second discovery must not overwrite the profile just written.
		_assertRun(
			home, 1, "Configuration file already exists", "auto-discovery",
			portal);

		// Without portal-impl.jar no profile is written

		Path kernel = _dir.resolve("kernel/tomcat/lib/ext/portal-kernel.jar");

		// A folder holding only a copied portal-kernel.jar passes the kernel check but fails the
		// portal-impl.jar one. The fresh home under kernel-home keeps the earlier profile out of
		// the way.
		Files.createDirectories(kernel.getParent());
		Files.copy(
			_dir.resolve("portal/tomcat/lib/ext/portal-kernel.jar"), kernel);

		_assertRun(
			new ToolHome(_dir.resolve("kernel-home")), 1,
			"portal-impl.jar has not been detected", "auto-discovery",
			_dir.resolve("kernel").toString());
	}

	@Test
	public void testFixedIssues() throws Exception {
		// The issue list must appear in this order, followed by the clipboard message.
		_assertRun(
			_home(true), 0,
			"[LPS-100, LPS-101, LPS-1, LPS-2, LPS-3]\nThe 7.3.10 list has " +
				"been copied to the clipboard.",
			"fixed-issues");
	}

	@Test
	public void testHelpForOneCommand() throws Exception {
		// "help" after the command prints that command's usage instead of running it. The bare
		// temporary directory serves as home, so no profile is needed.
		ToolHome.Result result = new ToolHome(_dir).runClass(
			_MAIN, "install", "force", "help");

		assertEquals(0, result.exit, result.toString());
		assertTrue(result.out.startsWith("install [force]"), result.toString());
	}

	@Test
	public void testIndexInfo() throws Exception {
		_assertRun(
			_home(true), 0,
			"# hotfix-2 index creation:\ncreate index IX_2 on User_ " +
				"(screenName);",
			"index-info");
	}

	@Test
	public void testInfo() throws Exception {
		ToolHome home = _home(true);

		Path files = _dir.resolve("files");

		// make_files.py fills the files folder and file-server.sh serves it. The port is then read
		// from file-server.port and used as the HTTP proxy port.
		home.stub("make_files.py", files.toString());
		home.stub("file-server.sh", "start", files.toString(), "0",
			_dir.toString());

		try {
			_append(
				home, "proxy.http.host=127.0.0.1\nproxy.http.port=" +
					_read(_dir.resolve("file-server.port")));

			ToolHome.Result result = _assertRun(
				home, 0, "available SP version: 1", "info");

			assertTrue(
				result.out.contains(
					"[ I] hotfix-2-7310 :: Currently not installed: Will be " +
						"installed:  :: LPP-2"),
				result.toString());
		}
		finally {
			// The file server is stopped even when a check fails, so it does not outlive the test.
			home.stub("file-server.sh", "stop", _dir.toString());
		}

		// With development.mode=true and the file server gone, info still reports the same service
		// pack version.
		_append(home, "development.mode=true");

		_assertRun(home, 0, "available SP version: 1", "info");

		// The proxy's user goes to the proxy, not to the server behind it

		List<String> received = new CopyOnWriteArrayList<>();

		// The proxy records the header lines it receives into received, which is a thread-safe
		// list because the server's threads add to it.
		HttpServer proxy = ToolHome.startChallengingProxy(received);
		ToolHome.Result result;

		try {
			// Later keys in a properties file replace earlier ones, so appending switches the
			// proxy to this local one and adds a user and password.
			_append(
				home, "development.mode=false\nproxy.http.port=" +
					proxy.getAddress().getPort() +
						"\nproxy.http.user=user\nproxy.http.password=secret");

			result = home.runClass(_MAIN, "info");
		}
		finally {
			proxy.stop(0);
		}

		// The credentials must reach the proxy as a Proxy-Authorization header, and no
		// Authorization header may be sent; the run's exit code is not checked.
		assertTrue(
			received.contains("Proxy-Authorization: Basic dXNlcjpzZWNyZXQ=") &&
				received.stream().noneMatch(
					header -> header.startsWith("Authorization")),
			received + "\n" + result);
	}

	@Test
	public void testInstall() throws Exception {
		ToolHome home = _home(true);

		// With no patch to install, install force changes nothing

		Files.writeString(
			home.getDir().resolve("empty.properties"),
			_read(home.getDir().resolve("default.properties")) +
				"patches.folder=" + Files.createDirectory(_dir.resolve("empty")) +
					"/\n");

		// The profile named empty points patches.folder at an empty directory. install force must
		// exit 0 and leave WEB-INF holding only lib.
		_assertRun(home, 0, "", "empty", "install", "force");

		assertEquals(
			Arrays.asList("lib"), Arrays.asList(_webInf("").toFile().list()));

		// Each install form stops at the signature check with InvalidKeySpecException and must
		// leave no backup zip.
		for (String command : new String[] {"install", "apply", "install force"}) {
			_assertRun(home, 1, "InvalidKeySpecException", command.split(" "));

			assertFalse(Files.exists(_webInf("patching-backup.zip")));
		}

		_installBehindTheSignatureCheck(home);

		assertTrue(
			_read(_war("html/common/init.jsp")).contains("patched by hotfix-2"));
		assertTrue(
			_read(_webInf("patcher.properties")).contains(
				"patching.tool.min.version=1"));
		assertTrue(Files.exists(_webInf("hotfix-2-7310-renames.json")));

		// Backup keys reach through the lpkg and jar down to the entry, so both the module
		// manifest and the util-java.jar entry must have been saved.
		try (ZipFile backup = new ZipFile(
				_webInf("patching-backup.zip").toFile())) {

			assertNotNull(
				backup.getEntry(
					"MODULES_BASE_PATH/marketplace/Liferay-Foundation.lpkg/" +
						"com.liferay.foundation.api-1.0.0.jar/META-INF/" +
							"MANIFEST.MF"));
			assertNotNull(
				backup.getEntry(
					"WAR_PATH/WEB-INF/lib/util-java.jar/com/liferay/util/" +
						"version.txt"));
		}

		// After the install, info marks the hotfix installed and modules-info shows the raised
		// module version.
		ToolHome.Result result = home.runClass(_MAIN, "info");

		assertTrue(
			result.out.contains("[*AI] hotfix-2-7310 :: Already installed"),
			result.toString());

		result = home.runClass(_MAIN, "modules-info");

		assertTrue(
			result.out.contains("com.liferay.foundation.api:1.0.1"),
			result.toString());
	}

	@Test
	public void testModulesInfo() throws Exception {
		ToolHome.Result result = _assertRun(
			_home(true), 0, "Foundation: Liferay Foundation:7.3.10",
			"modules-info");

		assertTrue(
			result.out.contains("com.liferay.foundation.api:1.0.0"),
			result.toString());
		assertTrue(
			result.out.contains("Number of processed bundles: 8"),
			result.toString());
	}

	@Test
	public void testRevert() throws Exception {
		ToolHome home = _home(true);

		// Before any install, both revert forms report that nothing is installed.
		ToolHome.Result result = home.runClass(_MAIN, "revert", "hotfix");

		assertTrue(
			result.out.contains("There is no hotfix installed!"),
			result.toString());

		result = home.runClass(_MAIN, "revert");

		assertTrue(
			result.out.contains("There are no patches installed on the system!"),
			result.toString());

		_installBehindTheSignatureCheck(home);

		// Reverting only the hotfix leaves init.jsp as the portal-1 patch wrote it.
		result = home.runClass(_MAIN, "revert", "hotfix");

		assertEquals(0, result.exit, result.toString());
		assertTrue(
			_read(_war("html/common/init.jsp")).contains("patched by portal-1"));

		// A full revert restores init.jsp's original text and removes every patching file, so
		// WEB-INF again holds only lib.
		result = home.runClass(_MAIN, "revert");

		assertEquals(0, result.exit, result.toString());
		assertEquals("<%-- init.jsp 7310 --%>\n", _read(_war("html/common/init.jsp")));
		assertEquals(
			Arrays.asList("lib"), Arrays.asList(_webInf("").toFile().list()));

		result = home.runClass(_MAIN, "modules-info");

		assertTrue(
			result.out.contains("com.liferay.foundation.api:1.0.0"),
			result.toString());
	}

	@Test
	public void testServerStatus() throws Exception {
		ToolHome home = _home(true);

		String portal = _dir.resolve("portal").toString();

		// Stopping the portal in finally ensures the server is down for the second check.
		home.stub("portal.sh", "start", portal, "0");

		try {
			_assertRun(home, 0, "The server is running", "server-status");
		}
		finally {
			home.stub("portal.sh", "stop", portal);
		}

		ToolHome.Result result = home.runClass(_MAIN, "server-status");

		assertEquals(0, result.exit, result.toString());
		// Once the portal is stopped, the output must be exactly this one line.
		assertEquals("Server is down\n", result.out);
	}

	@Test
	public void testSetup() throws Exception {
		ToolHome home = _home(false);

		// With no profile, setup writes one whose liferay.home is the parent of the tool home,
		// which _home places at portal/patching-tool.
		ToolHome.Result result = home.runClass(_MAIN, "setup");

		assertEquals(0, result.exit, result.toString());
		assertTrue(
			_read(home.getDir().resolve("default.properties")).contains(
				"liferay.home=../\n"),
			result.toString());
	}

	@Test
	public void testVersion() throws Exception {
		ToolHome.Result result = new ToolHome(_dir).runClass(_MAIN, "version");

		assertEquals(0, result.exit, result.toString());
		// version needs no profile. Its output must be a single line: the label, one non-blank
		// token and a line break.
		assertTrue(
			result.out.matches("Patching-tool version: \\S+\\R"),
			result.toString());
	}

	private void _append(ToolHome home, String lines) throws Exception {
		// The whole file is rewritten with the lines added at the end. Because _read treats a
		// missing file as empty, this also creates the profile.
		Files.writeString(
			home.getDir().resolve("default.properties"),
			_read(home.getDir().resolve("default.properties")) + lines + "\n");
	}

	/**
	 * Runs the command line in the home, checks its exit code and that its output holds the
	 * expected text.
	 */
	private ToolHome.Result _assertRun(
			ToolHome home, int exit, String expected, String... args)
		throws Exception {

		ToolHome.Result result = home.runClass(_MAIN, args);

		assertEquals(exit, result.exit, result.toString());
		// The check is contains, so an empty expected string checks only the exit code.
		assertTrue(result.out.contains(expected), result.toString());

		return result;
	}

	/**
	 * A 7.3 stand-in installation in portal/ with the tool home in it, its
	 * patches in patches/ and, if asked for, the profile of the installation.
	 */
	private ToolHome _home(boolean profile) throws Exception {
		ToolHome home = new ToolHome(_dir.resolve("portal/patching-tool"));

		ToolHome.Result portal = home.stub(
			"make_portal.py", _dir.resolve("portal").toString(), "7310");

		Path patches = home.getDir().resolve("patches");

		home.stub("make_patches.py", patches.toString(), "7310");

		if (profile) {
			// The output of make_portal.py is taken as profile lines, and patches.folder is added
			// after it with a trailing slash.
			_append(home, portal.out + "patches.folder=" + patches + "/");
		}

		return home;
	}

	/**
	 * Installs the patches with the service that the install command calls
	 * once their signatures are verified, which no stand-in patch passes.
	 */
	private void _installBehindTheSignatureCheck(ToolHome home) {
		// The profile is named by its path without the .properties suffix.
		Context ctx = new Context(
			home.getDir().resolve("default").toString());

		// The service is called directly with every patch the provider finds in the patches
		// folder, bypassing the install command's verification.
		ServiceRegistry.getPatchingService().installPatches(
			ctx,
			ctx.getPatchProvider().getAvailablePatches(
				ctx.getPatchesFolder(), ctx.getLiferayProduct()));
	}

	private String _read(Path path) throws Exception {
		// A missing file reads as empty text, so callers can assert that text is absent without
		// checking for the file first.
		return Files.exists(path) ? Files.readString(path) : "";
	}

	private Path _war(String path) {
		return _dir.resolve("portal/tomcat/webapps/ROOT/" + path);
	}

	private Path _webInf(String path) {
		return _war("WEB-INF/" + path);
	}

	private static final String _MAIN =
		"com.liferay.patching.tool.cli.PatchingTool";

	/**
	 * JUnit gives each test a fresh temporary directory, so profiles and installs never carry over
	 * between tests.
	 */
	@TempDir
	private Path _dir;

}
