/*
 * Exercises the commands that install, revert and inspect patches on a 6120 installation built by
 * make_portal.py, with the fix pack portal-1 and hotfix-2 placed in the home's patches/ folder by
 * make_patches.py. Each test gets a fresh home whose default profile is exactly the script's
 * output; tests add other profiles by copying and extending that text. Results are checked through
 * exit codes, fragments of the output, and entries read from the portal's jars and backup zip.
 * Every portal.sh start is matched by a stop in a finally block, so no server outlives its test.
 */
package com.liferay.tools.patching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The patch jobs, run from a tool home on a stand-in installation of build 6120 with its two
 * stand-in patches (a fix pack and a hotfix).
 */
public class PatchJobsIT {

	@BeforeEach
	public void setUp() throws Exception {
		_toolHome = new ToolHome(_dir.resolve("home"));
		_portal = _dir.resolve("portal");

		// writeString replaces the file, so default.properties holds the script's output and
		// nothing else.
		Files.writeString(
			_home("default.properties"),
			_stub("make_portal.py", _portal.toString()).out);

		_stub("make_patches.py", _home("patches").toString());
	}

	@Test
	public void testAgentInstall() throws Exception {
		// The agent would take the home above the jar that lib/ links to

		String agent = "-javaagent:" + _home("lib/patching-tool-agent.jar");
		String home = "-Dpatching.tool.home=" + _toolHome.getDir();

		try {
			// The first start installs both patches through the agent, which the manifest confirms
			// once the server has stopped.
			_assertExit(
				0, _stub("portal.sh", "start", _portal.toString(), "0", agent, home));
			_stub("portal.sh", "stop", _portal.toString());

			assertTrue(_manifest().contains("Installed-Patches: portal-1-6120 hotfix-2-6120"));

			// Without the fix pack, install would lose the installed fixes and fails

			Files.delete(_home("patches/liferay-fix-pack-portal-1-6120.zip"));

			// The agent halts the VM, so this start fails with a non-zero exit and its output
			// names exit value 1.
			ToolHome.Result result = _stub("portal.sh", "start", _portal.toString(), "0", agent, home);

			assertNotEquals(0, result.exit, result.toString());
			assertTrue(
				result.out.contains("agent halts the VM with exit value 1"), result.toString());

			// The nohalt agent property lets the same start succeed despite the missing fix pack.
			_assertExit(
				0,
				_stub("portal.sh", "start", _portal.toString(), "0", agent, home,
					"-Dpatching.tool.agent.properties=nohalt"));
		}
		finally {
			_stub("portal.sh", "stop", _portal.toString());
		}
	}

	@Test
	public void testAutoDiscovery() throws Exception {
		Files.delete(_home("default.properties"));

		// With no profile present, info is refused with exit 1 until auto-discovery has written
		// one.
		_assertRun(1, "The patching tool is not configured yet.", "info");
		_assertRun(
			0, "Configuration has been written into the default.properties", "auto-discovery");

		String properties = Files.readString(_home("default.properties"));

		// The home is _dir/home and the portal is _dir/portal, so the discovered WAR path is
		// written relative to the home, as ../portal/tomcat/webapps/ROOT/.
		assertTrue(properties.contains("war.path=../portal/tomcat/webapps/ROOT/"), properties);

		// A second discovery is refused with exit 7 and leaves the file byte for byte as it was.
		_assertRun(7, "Configuration file already exists", "auto-discovery");

		assertEquals(properties, Files.readString(_home("default.properties")));

		// patches/ contains no portal-impl.jar, so discovering from that folder fails with exit 4.
		_assertRun(
			4, "portal-impl.jar has not been detected", "auto-discovery",
			_home("patches").toString());
	}

	@Test
	public void testIndexInfo() throws Exception {
		// Only portal-1 adds an index, so it is the only patch with a section in the SQL.
		_assertRun(
			0,
			"# Database indexes added by the available patches. Run this SQL on the\n" +
				"# portal's database if the portal does not create them itself.\n" +
					"# portal-1:\ncreate index IX_2 on User_ (screenName);\n",
			"index-info");
	}

	@Test
	public void testInfo() throws Exception {
		Path files = _dir.resolve("files");

		_stub("make_files.py", files.toString());
		// The server picks a free port because it is given port 0, and it writes that port to
		// _dir/file-server.port.
		_stub("file-server.sh", "start", files.toString(), "0", _dir.toString());

		try {
			String port = Files.readString(_dir.resolve("file-server.port"));

			// The file server is set as the HTTP proxy, and info must then report the available
			// and installable service pack versions.
			Files.writeString(
				_home("default.properties"),
				Files.readString(_home("default.properties")) + "proxy.http.host=127.0.0.1\n" +
					"proxy.http.port=" + port + "\n");

			_assertRun(
				0,
				"  * build number: 6120\n  * service pack version:\n" +
					"    - available SP version: 1\n    - installable SP version: 2\n",
				"info");
			_assertRun(
				0,
				"Currently installed patches: -\n\n" +
					"Available patches: portal-1-6120, hotfix-2-6120\n\n" +
						"Detailed patch list: \n" +
							"  [ I] portal-1-6120 :: Currently not installed; Will be " +
								"installed.\n",
				"info");

			// The fetched information must be written to this cache file.
			assertTrue(Files.exists(_home("cache/patching-tool-info.xml")));
		}
		finally {
			_stub("file-server.sh", "stop", _dir.toString());
		}

		// Without update.cache=false, the stopped server would be asked

		Files.writeString(
			_home("default.properties"),
			Files.readString(_home("default.properties")) + "update.cache=false\n");

		ToolHome.Result result = _assertRun(0, "Detailed patch list", "info");

		// With cache updates turned off, the run must not report a failed update of the cache.
		assertTrue(!result.out.contains("Cache cannot be updated"), result.toString());

		// The proxy's user goes to the proxy, not to the server behind it

		List<String> received = new CopyOnWriteArrayList<>();

		// The proxy collects the request header lines it receives into received, which the check
		// below inspects.
		HttpServer proxy = ToolHome.startChallengingProxy(received);

		try {
			Files.writeString(
				_home("default.properties"),
				Files.readString(_home("default.properties")) + "update.cache=true\n" +
					"proxy.http.port=" + proxy.getAddress().getPort() +
						"\nproxy.http.user=user\nproxy.http.password=secret\n");

			// The exit code is not checked, because only the headers sent matter here; result is
			// printed only if that check fails.
			result = _toolHome.run("info");
		}
		finally {
			proxy.stop(0);
		}

		// The expected Basic header must reach the proxy, and no Authorization header may be sent
		// at all.
		assertTrue(
			received.contains("Proxy-Authorization: Basic dXNlcjpzZWNyZXQ=") &&
				received.stream().noneMatch(header -> header.startsWith("Authorization")),
			received + "\n" + result);
	}

	@Test
	public void testInstall() throws Exception {
		// The hotfix alone lacks the fix pack that it requires

		Path fixPack = _home("patches/liferay-fix-pack-portal-1-6120.zip");
		Path aside = _dir.resolve(fixPack.getFileName());

		Files.move(fixPack, aside);

		// info still exits 0, but it names the missing requirement for the hotfix.
		_assertRun(0, "Won't be installed: problem with requirements: requires portal-1", "info");

		Files.move(aside, fixPack);

		// A hotfix that can't go with the fix pack's version is not installed with it

		Path hotfix = _home("patches/liferay-hotfix-2-6120.zip");

		// A zip FileSystem edits the entry in place and writes the archive back when it closes,
		// which is why the check runs only after the try block. The XML-escaped replacement makes
		// the requirement portal<1, which the fix pack's version 1 fails.
		try (FileSystem zip = FileSystems.newFileSystem(hotfix)) {
			Path documentation = zip.getPath("fixpack_documentation.xml");

			Files.writeString(
				documentation,
				Files.readString(documentation).replace(
					"<requirements>portal-1", "<requirements>portal&lt;1"));
		}

		_assertRun(
			0, "Won't be installed: problem with requirements: cannot be installed with portal " +
				"patches version 1 or newer",
			"info");

		// Running the script again restores the unedited hotfix, as the later install of both
		// patches relies on.
		_stub("make_patches.py", _home("patches").toString());

		// Patches of another build are reported and nothing is installed

		_stub("make_patches.py", _home("other").toString(), "6210");

		Files.writeString(
			_home("other.properties"),
			Files.readString(_home("default.properties")) + "patches.folder=other/\n");

		// Patches built for 6210 are listed as incompatible, and install then finds nothing to
		// install.
		_assertRun(
			0, "Patches which are incompatible with current product version", "other", "info");
		_assertRun(0, "There's no patch available for install.", "other", "install");

		// The refused install must leave the page untouched.
		assertEquals("<%-- init.jsp 6120 --%>\n", Files.readString(_initJsp()));

		_assertRun(0, "The installation was successful. 2 patches are installed", "install");

		assertEquals(
			"<%-- init.jsp 6120, patched by hotfix-2 --%>\n", Files.readString(_initJsp()));
		assertTrue(
			_entry(_portal.resolve("tomcat/lib/ext/support-tomcat.jar"), "META-INF/MANIFEST.MF"
				).contains("Implementation-Version: portal-1"));
		// The backup keeps the page as it was before patching, under WAR_PATH.
		assertEquals(
			"<%-- init.jsp 6120 --%>\n",
			_entry(_webInf("patching-backup.zip"), "WAR_PATH/html/common/init.jsp"));
		assertTrue(_manifest().contains("Installed-Patches: portal-1-6120 hotfix-2-6120"));
		assertTrue(
			_entry(_webInf("lib/portal-impl.jar"), "patcher.properties").contains(
				"installed.patches=portal-1-6120,hotfix-2-6120"));
		// The history line ends with the installed patch list after a timestamp that ends in Z.
		assertTrue(
			Files.readString(_webInf("patching-history.txt")).endsWith(
				"Z portal-1-6120,hotfix-2-6120\n"));

		// A second install changes nothing and names the patches that are already installed.
		_assertRun(
			0, "already has the available patches installed (hotfix-2-6120, portal-1-6120)",
			"install");

		_stub("portal.sh", "start", _portal.toString(), "0");

		try {
			// While the portal is running, install is refused with exit 1.
			_assertRun(1, "Server is running, please stop it before running.", "install");
		}
		finally {
			_stub("portal.sh", "stop", _portal.toString());
		}
	}

	@Test
	public void testInstallOnSource() throws Exception {
		Path source = _dir.resolve("source");

		Files.writeString(
			_home("src.properties"), _stub("make_portal.py", source.toString(), "source").out);

		// The hotfix also removes an index

		try (FileSystem zip = FileSystems.newFileSystem(
				_home("patches/liferay-hotfix-2-6120.zip"))) {

			// The added remove script lists IX_1, so installing on source drops IX_1 from
			// sql/indexes.sql while portal-1 adds IX_2.
			Files.createDirectories(zip.getPath("indexes"));
			Files.writeString(
				zip.getPath("indexes/remove.indexes.sql"),
				"create index IX_1 on User_ (companyId);\n");
		}

		Path indexes = source.resolve("sql/indexes.sql");
		String original = Files.readString(indexes);

		_assertRun(0, "The installation was successful.", "src", "install");

		String patched = Files.readString(indexes);

		assertTrue(!patched.contains("IX_1") && patched.contains("IX_2"), patched);

		_assertRun(0, "Revert has been executed successfully.", "src", "revert");

		// Revert must restore the SQL file exactly as it was before the install.
		assertEquals(original, Files.readString(indexes));
	}

	@Test
	public void testInstallVerifiesSignatures() throws Exception {
		// Beside 6012, 6110 and 6120, every build's patches need a signature that the tool's
		// key verifies, and no stand-in patch has one

		Path portal = _dir.resolve("portal-6210");

		Files.writeString(
			_home("signed.properties"),
			_stub("make_portal.py", portal.toString(), "6210").out + "patches.folder=signed/\n");

		_stub("make_patches.py", _home("signed").toString(), "6210");

		// Verification fails on the missing signature with exit 1.
		_assertRun(1, "InvalidKeySpecException", "signed", "install");

		// The manifest must not name the 6210 fix pack, which shows that nothing was installed.
		assertTrue(
			!_entry(portal.resolve("tomcat/webapps/ROOT/WEB-INF/lib/portal-impl.jar"),
				"META-INF/MANIFEST.MF").contains("portal-1-6210"));
	}

	@Test
	public void testRevert() throws Exception {
		_assertRun(0, "The installation was successful.", "install");
		_assertRun(0, "Revert has been executed successfully.", "revert");

		assertEquals("<%-- init.jsp 6120 --%>\n", Files.readString(_initJsp()));
		// The manifest must be back to its fixed-issue list from before the install, with its CRLF
		// line ending.
		assertTrue(_manifest().contains("Liferay-Portal-Fixed-Issues: LPS-100,LPS-101\r\n"));

		_assertRun(0, "Currently installed patches: -\n", "info");
	}

	@Test
	public void testServerStatus() throws Exception {
		_assertRun(0, "Server is not running.", "server-status");

		_stub("portal.sh", "start", _portal.toString(), "0");

		try {
			// A running portal makes server-status exit 1 and report the address it answers on.
			_assertRun(1, "Portal is running on 127.0.0.1:", "server-status");
		}
		finally {
			_stub("portal.sh", "stop", _portal.toString());
		}

		// The plain profile is the default one without server.status.script, so the command exits
		// 1 and asks for that key.
		Files.writeString(
			_home("plain.properties"),
			Files.readString(_home("default.properties")).replaceAll(
				"server.status.script=.*\n", ""));

		_assertRun(
			1, "Please set the server.status.script in the plain.properties file", "plain",
			"server-status");

		// A script that writes more than a pipe holds is read while it runs

		Files.writeString(
			_home("busy.properties"),
			Files.readString(_home("plain.properties")) + "server.status.script=seq 1 100000\n");

		// seq 1 100000 prints 588,895 bytes, far beyond the 64 KiB a Linux pipe buffers by
		// default, and the command must still finish with exit 0.
		_assertRun(0, "Server is not running.", "busy", "server-status");
	}

	@Test
	public void testSetup() throws Exception {
		_assertRun(0, "Setup was successful.", "setup");

		// toRealPath resolves symbolic links, so the stored directory must be the canonical path
		// of patches/.
		assertTrue(
			_entry(_webInf("lib/portal-impl.jar"), "patcher.properties").contains(
				"patch.directory=" + _home("patches").toRealPath()));
	}

	private static void _assertExit(int exit, ToolHome.Result result) {
		assertEquals(exit, result.exit, result.toString());
	}

	private static String _entry(Path zip, String name) throws Exception {
		try (ZipFile zipFile = new ZipFile(zip.toFile())) {
			// A missing entry fails with the jar path and entry name in the message instead of a
			// NullPointerException.
			assertNotNull(zipFile.getEntry(name), zip + "!" + name);

			return new String(zipFile.getInputStream(zipFile.getEntry(name)).readAllBytes());
		}
	}

	private ToolHome.Result _assertRun(int exit, String expected, String... args)
		throws Exception {

		ToolHome.Result result = _toolHome.run(args);

		_assertExit(exit, result);
		// The expected text need only appear somewhere in the output, and the result is returned
		// so callers can check it further.
		assertTrue(result.out.contains(expected), result.toString());

		return result;
	}

	private Path _home(String path) {
		return _toolHome.getDir().resolve(path);
	}

	private Path _initJsp() {
		return _portal.resolve("tomcat/webapps/ROOT/html/common/init.portal.jsp");
	}

	private String _manifest() throws Exception {
		return _entry(_webInf("lib/portal-impl.jar"), "META-INF/MANIFEST.MF");
	}

	/**
	 * Runs a script from stubs/; all but portal.sh, whose callers check it, must succeed.
	 */
	private ToolHome.Result _stub(String script, String... args) throws Exception {
		ToolHome.Result result = _toolHome.stub(script, args);

		if (!script.equals("portal.sh")) {
			_assertExit(0, result);
		}

		return result;
	}

	private Path _webInf(String path) {
		// All portal paths are resolved from the ROOT web application's WEB-INF under _portal.
		return _portal.resolve("tomcat/webapps/ROOT/WEB-INF").resolve(path);
	}

	@TempDir
	private Path _dir;

	private Path _portal;
	private ToolHome _toolHome;

}
