/*
 * Runs the tool's commands other than the patch jobs end to end: diff, store, the plugin listings,
 * modules-info, support-info, update-plugins, the JarTester class and the handling of an unknown
 * action. setUp builds three profiles, each from the output of make_portal.py plus extra keys, and
 * fills patches/ through make_patches.py. Each test then drives the tool through _run, which
 * checks the exit code and strips SLF4J lines before the output is compared. The temporary
 * directory and the ToolHome are the only shared state, and both are recreated for every test.
 */
package com.liferay.tools.patching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's jobs besides the patch jobs, run from a tool home on the
 * stand-ins of stubs/: profile "default" is a 6120 installation with plugins,
 * "seven" a 7.4 one, "src" a 6120 source tree; patches/ holds two patches.
 */
public class OtherJobsIT {

	@BeforeEach
	public void setUp() throws Exception {
		// The home lives under the JUnit temporary directory, so stores, profiles and support
		// files never carry over from one test to the next.
		_toolHome = new ToolHome(Files.createDirectories(_dir.resolve("home")));

		// _write appends, so each profile is the script's output followed by extra keys; default
		// turns cache updates off, and seven reads its patches from patches-7/, which is created
		// empty below.
		_write(
			"default.properties",
			_stub("make_portal.py", _dir + "/portal") + "update.cache=false\n");
		_write(
			"seven.properties",
			_stub("make_portal.py", _dir + "/portal7", "7413") +
				"patches.folder=patches-7/\n");
		_write("src.properties", _stub("make_portal.py", _dir + "/src", "source"));
		Files.createDirectories(_home("patches-7"));
		_stub("make_patches.py", _home("patches").toString());
	}

	@Test
	public void testDiff() throws Exception {
		// 'old' holds only the fix pack, because the hotfix is moved aside, while 'new' holds both
		// patches; the one difference between them is init.jsp as patched by portal-1 versus
		// hotfix-2.
		_storeWithoutHotfix("src", "old");
		_run(0, "src", "store", "add", "new");

		String modified =
			"diff a/src/portal-web/docroot/html/common/init.jsp " +
				"b/src/portal-web/docroot/html/common/init.jsp\n@@ -1 +1 @@\n" +
					"-<%-- init.jsp 6120, patched by portal-1 --%>\n" +
						"+<%-- init.jsp 6120, patched by hotfix-2 --%>\n";

		// The full and source options must both print the same unified diff of init.jsp and report
		// that no files were added.
		for (String option : new String[] {"full", "source"}) {
			String out = _run(0, "src", "diff", option, "old", "new");

			assertTrue(
				out.startsWith(
					"  * Files modified in 'new' compared to 'old':\n" +
						modified),
				out);
			assertTrue(
				out.contains(
					"  * Files added in 'new' compared to 'old':\n" +
						"  * None found."),
				out);
		}

		assertTrue(
			_run(0, "src", "diff", "files", "old", "new").startsWith(
				"  * Files modified in 'new' compared to 'old':\n" +
					"portal-web/docroot/html/common/init.jsp\n"));
		// The regex cuts the trailing line of LPS numbers shared by both stores, so only LPS-3,
		// the issue that 'new' alone includes, is compared exactly.
		assertEquals(
			"LPEs included in 'old' and not in 'new':\n  * None found.\n\n" +
				"LPEs included in 'new' and not in 'old':\nLPS-3\n\n" +
					"LPEs included in both 'old' and 'new': \n",
			_run(0, "src", "diff", "fixed-issues", "old", "new").replaceAll(
				"LPS-[0-9,LPS-]+\n$", ""));
		// diff collisions needs a binary product, so the src profile is refused with exit 2.
		assertTrue(
			_run(2, "src", "diff", "collisions", "old").endsWith(
				"You can only run the 'diff collisions' command on binary " +
					"products.\n"));

		// Against the patches in the patches folder (store _current)

		_storeWithoutHotfix("default", "base");

		// 'base' lacks the hotfix, so the same init.jsp change shows up as a modified file.
		String out = _run(0, "diff", "collisions", "base");

		assertTrue(
			out.contains(
				"  * Files modified in '_current' compared to 'base':\n" +
					modified),
			out);
	}

	@Test
	public void testJarTester() throws Exception {
		// JarTester is run with no arguments, and its output is expected beside this fixed path as
		// portal-impl.jar.new.
		Path jar = Paths.get(
			"/home/me/tmp/liferay-dxp/tomcat/webapps/ROOT/WEB-INF/" +
				"shielded-container-lib/portal-impl.jar");

		Path created = jar.getParent();

		// Climbs to the highest ancestor that does not exist yet; that folder is all the test
		// creates and later deletes. For example, if only /home exists, created ends as /home/me.
		while (!Files.exists(created.getParent())) {
			created = created.getParent();
		}

		// If the whole path already exists the test is skipped, because the finally block would
		// otherwise delete a folder the test did not create.
		assumeFalse(Files.exists(created), "JarTester's folder exists");

		try {
			Files.createDirectories(jar.getParent());
			Files.copy(
				_dir.resolve("portal/tomcat/webapps/ROOT/WEB-INF/lib/portal-impl.jar"),
				jar);

			ToolHome.Result result = _toolHome.runClass(
				"com.liferay.tools.patching.JarTester");

			assertTrue(
				result.out.startsWith("JAR File created successfully!\n"),
				result.toString());

			try (ZipFile zipFile = new ZipFile(jar + ".new")) {
				// The new jar must hold exactly three entries, portal.properties among them.
				assertEquals(3, zipFile.size());
				assertTrue(zipFile.getEntry("portal.properties") != null);
			}
		}
		finally {
			// Reverse path order puts every child before its parent (a/b sorts after a), so each
			// folder is already empty when File.delete reaches it.
			try (Stream<Path> paths = Files.walk(created)) {
				paths.map(Path::toFile).sorted(
					(a, b) -> b.compareTo(a)).forEach(File::delete);
			}
		}
	}

	@Test
	public void testLists() throws Exception {
		// The default installation carries three sample plugins; the later listings pair each
		// customized file with the plugin that customizes it and with the patch that also changes
		// it.
		assertEquals(
			"Sample Ext :: liferay/sample-ext/6.1.20.1/war\n" +
				"Sample Hook :: liferay/sample-hook-plugin/6.1.20.1/war\n" +
					"Sample Portlet :: liferay/sample-portlet-plugin/6.1.20.1/" +
						"war\n",
			_run(0, "list-plugins"));
		assertEquals(
			"Sample Ext: \n" +
				"  WEB-INF/ext-web/docroot/html/portal/layout.jsp (ext)\n" +
					"Sample Hook: \n  html/common/init.jsp (hook)\n",
			_run(0, "list-customizations"));
		assertEquals(
			"Listing collisions (file, plugin, patch): \n" +
				"  WEB-INF/ext-web/docroot/html/portal/layout.jsp, Sample Ext, " +
					"portal-1\n  html/common/init.jsp, Sample Hook, hotfix-2\n",
			_run(0, "list-collisions"));
		// On a source tree list-collisions exits 1, unlike diff collisions, which exits 2.
		assertEquals(
			"You can only run the list-collisions action on binary products.\n",
			_run(1, "src", "list-collisions"));
	}

	@Test
	public void testModulesInfo() throws Exception {
		// The seven profile is a 7.4 installation; each of the eight bundles must appear at
		// version 1.0.0, and the processed count must match them.
		String out = _run(0, "seven", "modules-info");

		assertTrue(
			out.startsWith(
				"Loading modules framework information...\n" +
					"Suite information:\n" +
						"  * Foundation: Liferay Foundation:7.4.13\n"),
			out);

		for (String bundle : new String[] {
				"org.eclipse.osgi", "com.liferay.portal.bootstrap",
				"com.liferay.configuration.admin.web",
				"com.liferay.frontend.taglib", "com.liferay.portal.lock.api",
				"com.liferay.portal.search", "com.liferay.portal.profile",
				"com.liferay.foundation.api"
			}) {

			assertTrue(out.contains("\n  " + bundle + ":1.0.0\n"), out);
		}

		assertTrue(out.contains("  * Number of processed bundles: 8\n"), out);
		// The default 6120 profile is refused with exit 2, and the src profile is refused as a
		// non-binary product with exit 1.
		assertEquals(
			"You can only run modules-info command on Liferay DE\n",
			_run(2, "modules-info"));
		assertEquals(
			"You can only run the modules-info command on binary products.\n",
			_run(1, "src", "modules-info"));
	}

	@Test
	public void testStore() throws Exception {
		// Nothing has been stored yet, so listing the stores fails with exit 1.
		assertTrue(
			_run(1, "src", "store").startsWith(
				"Could not find any stored information in: store/\n"));
		assertTrue(
			_run(0, "src", "store", "add", "mine").endsWith(
				"Current patch level is stored as 'mine'.\n"));
		// A store records the installed patch names, comma-separated, and keeps a copy of every
		// patched source file.
		assertEquals(
			"portal-1,hotfix-2", _read("store/mine/patch-names.txt"));
		assertEquals(
			"<%-- init.jsp 6120, patched by hotfix-2 --%>\n",
			_read("store/mine/src/portal-web/docroot/html/common/init.jsp"));
		// Each failure has its own exit code: 4 for an existing name, 2 for a reserved or
		// malformed name, 7 for removing a missing store.
		assertEquals(
			"The store name 'mine' already exists.\n",
			_run(4, "src", "store", "add", "mine"));
		assertTrue(
			_run(0, "src", "store", "update", "mine").endsWith(
				"Current patch level is stored as 'mine'.\n"));
		// The \r\n after the header is part of the tool's output and is matched as is.
		assertEquals(
			"Stored patches in 'mine': \r\n  * portal-1,hotfix-2\n",
			_run(0, "src", "store", "info", "mine"));
		assertEquals(
			"Stored patch levels in: store/\n  * mine\n", _run(0, "src", "store"));
		assertEquals(
			"'_current' is a restricted keyword.\n" +
				"Please run 'help store' command for the usage.\n",
			_run(2, "src", "store", "add", "_current"));
		assertTrue(
			_run(2, "src", "store", "add", "a/b").startsWith(
				"The specified store name does not meet the general " +
					"directory naming conventions.\n"));
		assertEquals(
			"  * mine successfully deleted.\n",
			_run(0, "src", "store", "rm", "mine"));
		assertEquals(
			"The specified folder does not exist: mine\n",
			_run(7, "src", "store", "rm", "mine"));
	}

	@Test
	public void testSupportInfo() throws Exception {
		// support-info runs several commands in turn, and the run still finishes even though
		// modules-info is refused on this 6120 profile.
		String out = _run(0, "support-info");

		assertTrue(
			out.startsWith("Running patching tool info, modules-info"), out);
		assertTrue(
			out.endsWith(
				"You can only run modules-info command on Liferay DE\n" +
					"The process is ready.\n"),
			out);

		File[] files = _home(".").toFile().listFiles(
			(dir, name) -> name.matches(
				"patching-tool-support-info-[-0-9]+\\.txt"));

		// Exactly one report must exist, and its name must be made of digits and dashes between
		// the fixed prefix and .txt.
		assertEquals(1, files.length);

		String support = new String(
			Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);

		for (String part : new String[] {
				"Executing info: ", "  * build number: 6120",
				"Executing modules-info: ", "Executing list-plugins: ",
				"Sample Hook :: liferay/sample-hook-plugin/6.1.20.1/war",
				"Executing list-customizations: ", "  html/common/init.jsp (hook)",
				"Executing list-collisions: ",
				"  html/common/init.jsp, Sample Hook, hotfix-2", "Patch history:"
			}) {

			assertTrue(support.contains(part), support);
		}
	}

	@Test
	public void testUnknownAction() throws Exception {
		Path files = _dir.resolve("files");
		Path run = _dir.resolve("run");

		// make_files.py lays out a download tree, and file-server.sh serves it on port 0, so a
		// free port is chosen and written to run/file-server.port.
		_stub("make_files.py", files.toString());
		_stub("file-server.sh", "start", files.toString(), "0", run.toString());

		String unknown =
			"Unknown action or profile: 'no-such-action'. Please run with " +
				"'help' argument for details.\n";
		String fallback =
			"Couldn't download the latest internal modules. Please check the " +
				"logs for more information. Continuing with latest locally " +
					"available version.\nInternal modules stand-in loaded\n" +
						unknown;

		try {
			// The appended download.url points the default profile at the local server, using the
			// port read back from that file.
			_write(
				"default.properties",
				"download.url=http://127.0.0.1:" +
					_read(run.resolve("file-server.port").toString()).trim() +
						"/private/ee/fix-packs\n");

			// The first run fetches internal modules jar 1 into lib/internal-modules before
			// reporting the unknown action with exit 1.
			assertEquals(
				"Internal modules stand-in loaded\n" + unknown,
				_run(1, "no-such-action"));
			assertTrue(
				Files.exists(
					_home("lib/internal-modules/patching-tool-internal-modules-1.jar")));

			// The latest jar is missing on the server: the local one is used

			Files.write(
				files.resolve(
					"private/ee/fix-packs/patching-tool/internal-modules/LATEST.txt"),
				"2".getBytes());

			assertEquals(fallback, _run(1, "no-such-action"));
		}
		finally {
			_stub("file-server.sh", "stop", run.toString());
		}

		// Once the server is stopped the download fails altogether, and the tool falls back to the
		// local jar with the same output.
		assertEquals(fallback, _run(1, "no-such-action"));
	}

	@Test
	public void testUpdatePlugins() throws Exception {
		// Install runs first so that the update step has changed libraries to copy into the
		// plugins.
		_run(0, "install");

		// The regex keeps the output only up to the first "libraries" that ends a line and drops
		// everything after it, so the text printed after those lines is not compared.
		assertEquals(
			"Checking server status.\nServer is down, process continues.\n" +
				"The plugin libraries have been updated.\n\n" +
					"Set auto.update.plugins=true in the profile to update the " +
						"plugin libraries\n",
			_run(0, "update-plugins").replaceAll(
				"(libraries\n)(?s:.*)", "$1"));

		// The sample hook's util-java.jar must now report version 2, which shows the library was
		// replaced.
		try (ZipFile zipFile = new ZipFile(
				_dir + "/portal/tomcat/webapps/sample-hook/WEB-INF/lib/" +
					"util-java.jar")) {

			assertEquals(
				"2\n",
				new String(
					zipFile.getInputStream(
						zipFile.getEntry("com/liferay/util/version.txt")
					).readAllBytes(),
					StandardCharsets.UTF_8));
		}
	}

	private Path _home(String path) {
		return _toolHome.getDir().resolve(path);
	}

	private String _read(String path) throws Exception {
		return new String(
			Files.readAllBytes(_home(path)), StandardCharsets.UTF_8);
	}

	private String _run(int exit, String... args) throws Exception {
		ToolHome.Result result = _toolHome.run(args);

		assertEquals(exit, result.exit, result.toString());

		// SLF4J diagnostic lines are removed so that exact comparisons do not depend on the
		// logging setup.
		return result.out.replaceAll("SLF4J: .*\n", "");
	}

	/**
	 * Stores the fix pack alone as the given store.
	 */
	private void _storeWithoutHotfix(String profile, String store)
		throws Exception {

		// Taking the hotfix out of patches/ for a single store add leaves the fix pack alone in
		// that store; it is moved back right after, so later runs see both patches.
		Path hotfix = _home("patches/liferay-hotfix-2-6120.zip");
		Path aside = _dir.resolve(hotfix.getFileName());

		Files.move(hotfix, aside);
		_run(0, profile, "store", "add", store);
		Files.move(aside, hotfix);
	}

	private String _stub(String script, String... args) throws Exception {
		ToolHome.Result result = _toolHome.stub(script, args);

		// A failing script fails the test at once; its output is returned because setUp uses it as
		// profile text.
		assertEquals(0, result.exit, result.toString());

		return result.out;
	}

	private void _write(String path, String content) throws Exception {
		// CREATE with APPEND lets setUp build a profile from several pieces and lets tests add
		// keys to a profile that already exists.
		Files.write(
			_home(path), content.getBytes(StandardCharsets.UTF_8),
			StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	@TempDir
	private Path _dir;

	/**
	 * Recreated in setUp, so every test starts from a fresh home.
	 */
	private ToolHome _toolHome;

}
