/*
 * Manages patching of a deployed portal web application and the plugin folders around it. The
 * constructor reads the build number, version, fixed issues and installed patches from the
 * portal-impl.jar manifest into `_manifest`. `listPlugins` discovers plugin folders once and
 * caches them in `_plugins`. `installPatches` groups patches per portal or plugin, backs up each
 * target, writes the new files, and updates manifests and patcher.properties. On any failure it
 * rolls back through `revertPatches`. The install, revert and plugin-update methods each set the
 * process-wide TrueZIP archive detector through `FileUtil` before they build any paths, so that
 * paths reaching into jar and zip files resolve as folders.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Collision;
import com.liferay.tools.patching.FixPackArchiveDetector;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.UpdatePluginsArchiveDetector;
import com.liferay.tools.patching.comparator.PluginComparator;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.PluginDependencyUtil;
import com.liferay.tools.patching.util.PluginUtil;
import com.liferay.tools.patching.util.StringUtil;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class BinaryProduct extends BaseProduct {
	/**
	 * Relative to the portal war path. Callers join it with the war path and "/", so the joined
	 * path contains a double slash. It names the same archive that `getBackupFilename` builds when
	 * no id is given.
	 */
	public static final String BACKUP_ARCHIVE_PATH = "/WEB-INF/patching-backup.zip";
	public static final String CHECKSUM = "Checksum";
	/**
	 * Manifest main attribute names. The constructor and the getters read them from
	 * portal-impl.jar, and `_getManifestAttibutes` writes them back after a portal install.
	 */
	public static final String LIFERAY_BUILD_NUMBER_KEY =
		"Liferay-Portal-Build-Number";
	public static final String LIFERAY_FIXED_ISSUES_KEY =
		"Liferay-Portal-Fixed-Issues";
	public static final String LIFERAY_INSTALLED_PATCHES_KEY =
		"Liferay-Portal-Installed-Patches";
	public static final String LIFERAY_PARENT_BUILD_NUMBER_KEY =
		"Liferay-Portal-Parent-Build-Number";
	public static final String LIFERAY_VERSION_KEY =
		"Liferay-Portal-Version";
	/**
	 * Stored inside portal-impl.jar. The service variant below is stored inside
	 * portal-service.jar, and both receive the same properties.
	 */
	public static final String PATCHING_INFO_FILE = "patcher.properties";
	public static final String PATCHING_INFO_FILE_SERVICE =
		"patcher-service.properties";

	/**
	 * Fails with `ConfigurationException` unless both portal-impl.jar and portal-service.jar
	 * exist. The parent build number wins over the plain build number: with parent "6120" and
	 * build "6130", `buildNumber` becomes "6120". A `ConfigurationException` raised inside is
	 * rethrown unchanged, while any other exception is wrapped in one.
	 */
	public BinaryProduct() throws ConfigurationException {
		try {
			// TrueZIP treats the jar as a virtual directory, so this checks for the manifest entry
			// inside the archive itself.
			File manifestFile = new File(
				Configuration.getWarPath() +
				"/WEB-INF/lib/portal-impl.jar/META-INF/MANIFEST.MF");

			if (!manifestFile.exists()) {
				throw new ConfigurationException(
					"Couldn't find the portal-impl.jar. Please check the " +
					"configuration or run auto-discovery again.");
			}

			File portalServiceJar = new File(
				Configuration.getGlobalLibPath() + "/portal-service.jar");

			if (!portalServiceJar.exists()) {
				throw new ConfigurationException(
					"Couldn't find the portal-service.jar. Please check the " +
					"configuration or run auto-discovery again.");
			}

			_manifest = FileUtil.getManifestMap(manifestFile);
			String mfBuildNumber = _manifest.get(
				LIFERAY_PARENT_BUILD_NUMBER_KEY);

			if (StringUtil.isNull(mfBuildNumber)) {
				mfBuildNumber = _manifest.get(LIFERAY_BUILD_NUMBER_KEY);
			}

			// The version is read but not validated; only a missing build number makes the
			// constructor fail.
			_version = _manifest.get(LIFERAY_VERSION_KEY);

			if (StringUtil.isNull(mfBuildNumber)) {
				throw new ConfigurationException("Unknown product version.");
			}

			buildNumber = mfBuildNumber;
		}
		catch (ConfigurationException ce) {
			throw ce;
		}
		catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * Copies every file found under each available patch's "/backup" folder back over its mapped
	 * portal or plugin location. A failure on one file is logged at debug level only, so the
	 * remaining files are still restored. Patches without a backup folder are skipped.
	 */
	public void forcedRevert() throws Exception {
		Patch[] patches = PatchUtil.getAvailablePatches(
			Configuration.getPatchesFolder(), this);

		for (Patch patch : patches) {
			_log.debug("Reverting files of " + patch.getManifestId());

			File filesFolder = patch.getFile("/backup");

			if (!filesFolder.exists()) {
				_log.debug(
					"Fix pack " + patch.getManifestId() + " doesn't " +
					"contain the necessary backup files, skipping.");
				continue;
			}

			String[] files = FileUtil.getFileList(filesFolder);

			for (String file : files) {
				try {
					File sourceFile = patch.getFile("/backup/" + file);

					// Portal patches map through the shared binary translator, and plugin patches
					// through a translator rooted at the plugin's path.
					PathTranslator pathTranslator = _getPathTranslator(patch);
					String portalFileName =
						pathTranslator.patcherToPortal(file);

					File portalFile = new File(portalFileName);

					_log.debug(
						"Overwriting " + portalFile.getCanonicalPath() +
						" with " + sourceFile.getCanonicalPath());

					FileUtil.copy(sourceFile, portalFile);
				}
				catch (Exception e) {
					_log.debug(e);
				}
			}
		}
	}

	/**
	 * Builds a path to an entry inside a backup zip. For example, id "sp1" and file
	 * "full_files.list" give WAR/WEB-INF//patching-backup-sp1.zip/full_files.list. A null or empty
	 * id gives patching-backup.zip, the archive `BACKUP_ARCHIVE_PATH` points to.
	 */
	public String getBackupFilename(String id, String file) {
		StringBuffer fullPath = new StringBuffer(9);

		fullPath.append(Configuration.getWarPath());
		fullPath.append("/");
		fullPath.append("WEB-INF/");
		fullPath.append("/");

		fullPath.append("patching-backup");

		if (!StringUtil.isNull(id)) {
			fullPath.append("-");
			fullPath.append(id);
		}

		fullPath.append(".zip");

		fullPath.append("/");

		fullPath.append(file);

		return fullPath.toString();
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	/**
	 * A collision is a file that a plugin customises and that the patches also install. Hook JSPs
	 * are matched under the "WAR_PATH/" key prefix, and ext files through
	 * `PluginUtil.translateExtPath`. Each match adds one `Collision`, so one plugin can produce
	 * several.
	 */
	public com.liferay.tools.patching.Collision[] getCollisions(
		Map<String, FileInfo> filesToInstall) {
		List<Collision> collisions = new ArrayList<Collision>();

		for (Plugin plugin : listPlugins()) {
			for (String customJsp : plugin.getCustomJsps()) {
				String patchFile = "WAR_PATH/" + customJsp;

				if (filesToInstall.containsKey(patchFile)) {
					FileInfo fileInfo = filesToInstall.get(patchFile);
					Collision collision = new Collision(
						customJsp, fileInfo.getPatch(), plugin, Collision.TYPE_HOOK);
					collisions.add(collision);
				}
			}

			for (String extFile : plugin.getExtChanges()) {
				String patchFile = PluginUtil.translateExtPath(extFile);

				if (filesToInstall.containsKey(patchFile)) {
					FileInfo fileInfo = filesToInstall.get(patchFile);
					Collision collision = new Collision(
						extFile, fileInfo.getPatch(), plugin, Collision.TYPE_EXT);
					collisions.add(collision);
				}
			}
		}

		return collisions.toArray(new Collision[collisions.size()]);
	}

	/**
	 * An absent or null attribute gives an empty array. Otherwise the value is split on commas
	 * without trimming, matching the comma join in `_getManifestAttibutes`.
	 */
	@Override
	public String[] getFixedIssues() throws Exception {
		String[] fixedIssues;

		String fixedIssuesValue = _manifest.get(LIFERAY_FIXED_ISSUES_KEY);

		if (StringUtil.isNull(fixedIssuesValue)) {
			fixedIssues = new String[0];
		}
		else {
			fixedIssues = fixedIssuesValue.split(",");
		}

		return fixedIssues;
	}

	public Map<String, FileInfo> getFixesToInstall(Patch[] patches)
		throws Exception {

		return getFixesToInstall(
			Configuration.getWarPath(), patches, _portalPathTranslator);
	}

	public String getInstallationFolderInPatch() {
		return getJDKVersion();
	}

	/**
	 * The result is cached in the inherited `installedPatches` field, so later calls skip the
	 * manifest and plugin scan. The `TreeSet` both sorts the ids and removes duplicates when
	 * portal and plugins report the same patch.
	 */
	public String[] getInstalledPatches() throws Exception {
		if (installedPatches != null) {
			return installedPatches;
		}

		SortedSet<String> installedPatchSet = new TreeSet<String>();

		String patchList = _manifest.get(LIFERAY_INSTALLED_PATCHES_KEY);

		if (!StringUtil.isNull(patchList)) {
			// Space-separated, matching how `_getManifestAttibutes` joins patch ids.
			String[] portalPatches = patchList.split(" ");

			installedPatchSet.addAll(Arrays.asList(portalPatches));
		}

		// Listing the installed patches from the plugins.
		for (Plugin plugin : listPlugins()) {
			String[] pluginInstalled = getInstalledPatches(
				plugin.getPath() + "/WEB-INF/");

			installedPatchSet.addAll(Arrays.asList(pluginInstalled));
		}

		installedPatches = installedPatchSet.toArray(
			new String[installedPatchSet.size()]);

		return installedPatches;
	}

	/**
	 * Falls back to "jdk6" because `setJDKVersion` stores only "jdk5". This value also names the
	 * folder inside a patch that `getInstallationFolderInPatch` returns.
	 */
	public String getJDKVersion() {
		return _jdkVersion == null ? "jdk6" : _jdkVersion;
	}

	public String getPatchHistoryFilePath() {
		return Configuration.getWarPath() + "/WEB-INF/" +
				"patching-history.txt";
	}

	public String getProductType() {
		return "binary";
	}

	public String getVersion() {
		return _version;
	}

	/**
	 * For each portal or plugin group, steps run in order: back up, install, record dependency
	 * checksums, warn about collisions, save reversion data, and update the installed-patch
	 * records. Any exception triggers `revertPatches` and is then rethrown.
	 */
	public void installPatches(Patch[] allPatches) throws Exception {
		try {
			Set<String> fullFiles = PatchUtil.getFullFileReplacements(
				allPatches, true);

			// Set before any file in the patches is resolved, because the TrueZIP `File` objects
			// created later take their archive handling from this detector.
			FileUtil.changeArchiveDetector(new FixPackArchiveDetector(
				fullFiles));

			boolean servicePack = false;
			String backupId = null;

			// Only a single service pack counts as a service pack. Its updated product version
			// then becomes the backup id, so backups go to a separate "patching-backup-<id>.zip".
			if ((allPatches.length == 1) && allPatches[0].isServicePack()) {
				servicePack = true;

				backupId = allPatches[0].getUpdatedProductVersion();
			}

			Map<String, SortedSet<Patch>> patchesByPlugin =
				PatchUtil.getPatchesByPlugin(allPatches, listPlugins());

			Set<String> pluginIds = patchesByPlugin.keySet();

			// A plugin id with no matching discovered plugin is skipped silently; the portal id
			// uses the war path and the shared translator.
			for (String pluginId : pluginIds) {
				String warPath = Configuration.getWarPath();

				SortedSet<Patch> patchSet = patchesByPlugin.get(pluginId);

				Patch[] patches = patchSet.toArray(
					new Patch[patchSet.size()]);

				boolean portal = PluginUtil.isPortal(pluginId);

				Plugin plugin = null;
				PathTranslator pathTranslator = _portalPathTranslator;

				if (!portal) {
					plugin = PluginUtil.getPluginById(pluginId, listPlugins());

					if (plugin == null) {
						continue;
					}

					warPath = plugin.getPath();
					pathTranslator = new PluginPathTranslator(warPath);
				}

				Map<String, FileInfo> filesToInstall = getFixesToInstall(
					warPath, patches, pathTranslator);

				PluginDependency[] pluginDependencies =
					PatchUtil.getPluginDependencies(patches);

				// The total is twice the file count to match the two passes below over the same
				// map, one for backup and one for install.
				OutputUtil.initPercentage(
					"Installing patches: ", filesToInstall.size() * 2);

				// Backup files
				backupFiles(warPath, filesToInstall, backupId);

				// Install files
				installFiles(warPath, filesToInstall);

				if (firstModification) {
					OutputUtil.ready();
				}

				// Add/Update plugin dependency checksums to the Manifest files
				setPluginDependencyManifestAttributes(
					patches, pluginDependencies);

				Collision[] collisions = getCollisions(filesToInstall);

				if (collisions.length > 0) {
					_log.warn(
						"WARNING: Plugins and patches are modifying the same " +
						"files. Please run \"patching-tool " +
						"list-collisions\" to review the possible " +
						"collisions.");
				}

				OutputUtil.printDisclaimers();

				// For later reversion
				Set<String> newFiles = PatchUtil.prepareNewFiles(
					filesToInstall);

				addBackupFile(newFiles, backupId, "new_files.list");

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				PluginDependencyUtil.toXml(pluginDependencies, bos);

				addBackupFile(
					bos.toByteArray(), "deps",
					"plugin_dependencies.xml");

				// Update manifest file
				if (portal) {
					if (!servicePack) {
						_setManifestAttributes(
							_getManifestAttibutes(patches),
							PatcherConstants.PORTALIMPL_MANIFEST_FILE_NAME);

						Properties props = _createPatchingProperties(
							patches, PatchUtil.getFixedIssues(patches));

						_writePatcherProperties(props);
					}
				}
				else {
					setInstalledPatches(warPath + "/WEB-INF/", patches);
				}
			}
		}
		catch (Exception e) {
			_log.error("Problem occurred during installation. Rolling back...");
			_log.debug(e);
			revertPatches();

			throw e;
		}
	}

	/**
	 * Searches for tunnel-web only on the first call and pushes the result, possibly null, to the
	 * static `BinaryPathTranslator`. Later calls reuse that answer without searching again.
	 */
	public boolean isTunnelWebConfigured() {
		if (!_tunnelWebTested) {
			_tunnelWebPath = _findTunnelWeb();
			_tunnelWebTested = true;

			BinaryPathTranslator.setTunnelWebPath(_tunnelWebPath);
		}

		if (_tunnelWebPath == null) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Discovery runs once and its array is cached, including an empty array when the configured
	 * method is unknown. A missing "plugin.discovery.method" means auto-discovery, and "both" runs
	 * path discovery before the manual list.
	 */
	public Plugin[] listPlugins() {
		if (_plugins != null) {
			return _plugins;
		}

		// `PluginComparator` orders the set. `_addPlugin` separately drops a second plugin that
		// reuses a module id.
		SortedSet<Plugin> plugins = new TreeSet<Plugin>(new PluginComparator());

		String discoveryMethod = Configuration.getProperty(
			"plugin.discovery.method");

		if (StringUtil.isNull(discoveryMethod) ||
			discoveryMethod.equals("auto-discovery")
			) {

			_discoverPluginsByPath(plugins);
		}
		else if (discoveryMethod.equals("manual")) {
			_discoverPluginsByManualConfig(plugins);
		}
		else if (discoveryMethod.equals("both")) {
			_discoverPluginsByPath(plugins);
			_discoverPluginsByManualConfig(plugins);
		}
		else {
			_log.error(
				"Unknown plugin discovery method: '" + discoveryMethod + "'. " +
				"Plugins won't be loaded. Please check the " +
				"plugin.discovery.method value in the configuration.");
		}

		_plugins = new Plugin[plugins.size()];

		plugins.toArray(_plugins);

		StringBuffer sb = new StringBuffer();

		for (Plugin plugin : _plugins) {
			sb.append(plugin.getModuleId());
			sb.append(" ");
		}

		_log.debug("Discovered plugin ids: " + sb);

		return _plugins;
	}

	/**
	 * Undoes every install recorded in the default backup archives of the portal and each plugin.
	 * It also deletes each plugin's installed-patches list and rewrites patcher.properties with
	 * empty patch and issue lists.
	 */
	public void revertPatches() throws Exception {
		// Reset first so that full_files.list can be read through the default archive handling.
		// The fix-pack detector is then reinstated only if that list exists.
		FileUtil.changeArchiveDetector(ArchiveDetector.DEFAULT);

		Set<String> fullFiles = FileUtil.readIntoSet(
			new File(getBackupFilename(null, "full_files.list")));

		if (fullFiles != null) {
			FileUtil.changeArchiveDetector(
				new FixPackArchiveDetector(fullFiles));
		}

		// Called for its side effect, which sets the tunnel-web path on `BinaryPathTranslator`
		// before any paths are translated.
		isTunnelWebConfigured();

		OutputUtil.initPercentage("Cleaning up: ", readBackupSize(null));

		// Revert portal
		revertFilesInFolder(
			Configuration.getWarPath(),
			Configuration.getWarPath() + "/" + BACKUP_ARCHIVE_PATH,
			_portalPathTranslator);

		for (Plugin plugin : listPlugins()) {
			// Revert plugin
			PathTranslator pluginPathTranslator = new PluginPathTranslator(
				plugin.getPath());

			revertFilesInFolder(
				plugin.getPath(),
				plugin.getPath() + "/" + BACKUP_ARCHIVE_PATH,
				pluginPathTranslator);

			File installedPatchesFile = new File(
				plugin.getPath() + "/WEB-INF/" +
				"/patching-installed-patches.txt");

			if (installedPatchesFile.exists()) {
				installedPatchesFile.delete();
			}
		}

		OutputUtil.ready();

		// Empty arrays make both "fixed.issues" and "installed.patches" the merge of nothing,
		// while the tool version keys are refreshed.
		Properties props = _createPatchingProperties(new Patch[0], new String[0]);

		_writePatcherProperties(props);
	}

	/**
	 * Only "jdk5" is stored. Null, empty and "jdk6" are ignored quietly, and any other value is
	 * ignored with a debug message. No call can clear a "jdk5" that was already stored.
	 */
	public void setJDKVersion(String jdkVersion) {
		if ("jdk5".equals(jdkVersion)) {
			_jdkVersion = jdkVersion;
		}
		else if (!(StringUtil.isNull(jdkVersion) || "jdk6".equals(jdkVersion))) {
			_log.debug(
				"jdk.version property is obsolete and should only be used " +
				"to force jdk5 support in old portal versions. Ignoring " +
				"current setting.");
		}
	}

	/**
	 * For each dependency prefix that has a checksum, writes the "Checksum" attribute into two
	 * manifests. Prefixes whose files appear in none of the patches get no entry, so their
	 * manifests stay untouched.
	 */
	public void setPluginDependencyManifestAttributes(
			Patch[] patches, PluginDependency[] pluginDependencies)
		throws Exception {

		// Renew plugin dependency checksums
		Map<String, String> pluginDependencyCheckSums =
			_getPluginDependencyCheckSums(patches, pluginDependencies);

		for (Map.Entry<String, String> pluginDependency :
			pluginDependencyCheckSums.entrySet()) {

			Map<String, String> attribute = new HashMap<String, String>();

			attribute.put(CHECKSUM, pluginDependency.getValue());

			// Plugin WEB-INF/lib update
			String dependencyManifestPath1 = StringUtil.pathNormalizeToUnix(
				Configuration.getWarPath() +
				pluginDependency.getKey().substring(13) + "/META-INF/MANIFEST.MF");

			// The second path keeps only the key's last segment. A key ending in "/x.jar" targets
			// WAR/WEB-INF/lib/x.jar/META-INF/MANIFEST.MF.
			int pos = pluginDependency.getKey().lastIndexOf("/");

			// portal plugin lib update
			String dependencyManifestPath2 =
				StringUtil.pathNormalizeToUnix(
					Configuration.getWarPath() +
					"/WEB-INF/lib" +
					pluginDependency.getKey().substring(pos) +
					"/META-INF/MANIFEST.MF");

			_setManifestAttributes(attribute, dependencyManifestPath1);
			_setManifestAttributes(attribute, dependencyManifestPath2);
		}
	}

	/**
	 * Reads the existing portal-impl.jar properties, refreshes only the directory and tool version
	 * keys, and writes the result to both jars. Keys such as "installed.patches" keep their
	 * values.
	 */
	public void updatePatcherProperties()
		throws IOException {

		Properties properties = _readPatcherProperties();

		_addBasicPatchingPropertiesValues(properties);

		_writePatcherProperties(properties);
	}

	/**
	 * With "auto.update.plugins" unset or "notify", a dry run only reports outdated plugins. With
	 * "true", the plugins are updated and nothing is reported. Any other value, such as "false",
	 * skips both.
	 */
	public void updateUtils(PluginDependency[] pluginDependencies)
		throws Exception {

		boolean pluginsNeedUpdate = false;
		String autoUpdatePlugins = Configuration.getProperty(
			"auto.update.plugins", "notify");

		boolean checkPluginUpdates = false;
		boolean forcePluginUpdates = false;

		if (autoUpdatePlugins.equals("notify")) {
			checkPluginUpdates = true;
		}
		else if (autoUpdatePlugins.equals("true")) {
			checkPluginUpdates = true;
			forcePluginUpdates = true;
		}

		if (checkPluginUpdates) {
			if (forcePluginUpdates) {
				_log.info("Updating plugin libraries.");

				updateUtils(pluginDependencies, false);
			}
			else {
				pluginsNeedUpdate = updateUtils(pluginDependencies, true);
			}
		}

		if (pluginsNeedUpdate) {
			_log.info(
				"Some of the plugins has an outdated version of the " +
				"patched libraries. Please run the patching-tool with the " +
				"update-plugins parameter to update the libraries in the " +
				"deployed plugins.");
		}
	}

	/**
	 * A dependency applies to a plugin when it is marked auto or is named in the plugin's portal
	 * dependency jars or tlds. A dry run returns true at the first plugin file that would change,
	 * without copying anything. A real run keeps going through every plugin and returns whether
	 * anything was copied.
	 */
	public boolean updateUtils(
			PluginDependency[] pluginDependencies, boolean dryRun)
		throws Exception {

		FileUtil.changeArchiveDetector(
			new UpdatePluginsArchiveDetector(pluginDependencies));

		boolean changed = false;

		for (Plugin plugin : listPlugins()) {
			String[] depJars = plugin.getPluginPackage().
				getPortalDependencyJars();
			String[] depTlds = plugin.getPluginPackage().
				getPortalDependencyTlds();

			// `binarySearch` below needs sorted arrays.
			Arrays.sort(depJars);
			Arrays.sort(depTlds);

			for (PluginDependency pluginDependency : pluginDependencies) {
				boolean add = false;

				if (pluginDependency.isAuto()) {
					add = true;
				}
				else if ((Arrays.binarySearch(
					depJars, pluginDependency.getName()) >= 0) ||
					(Arrays.binarySearch(
					depTlds, pluginDependency.getName()) >= 0)) {

					add = true;
				}

				if (add &&
					_updatePluginFile(plugin, pluginDependency, dryRun)) {

					changed = true;

					if (dryRun) {
						return changed;
					}
				}
			}
		}

		return changed;
	}

	/**
	 * Shared by `updatePatcherProperties` and `_createPatchingProperties`, so both always carry
	 * the current patch directory and tool version.
	 */
	private void _addBasicPatchingPropertiesValues(Properties props) {
		props.setProperty(
			"patch.directory",
			Configuration.getPatchesFolder());

		props.setProperty(
			"patching.tool.version",
			String.valueOf(PatchUtil.getPatchingToolVersion()));

		props.setProperty(
			"patching.tool.version.display.name",
			String.valueOf(PatchUtil.getPatchingToolVersionDisplayName()));
	}

	/**
	 * Rejects, in this order: configured excluded paths, module ids under "liferay/core-plugins",
	 * and a module id already in the set. Because of this order the first discovered instance
	 * wins, so in "both" mode a path-discovered plugin beats a manual one. Any exception, for
	 * example from the `Plugin` constructor, only skips that path.
	 */
	private void _addPlugin(
		SortedSet<Plugin> plugins, String path, String pluginId) {

		try {
			if (_isPluginPathExcluded(path)) {
				return;
			}

			Plugin plugin = new Plugin(this, path, pluginId);

			if (_isPluginModuleIdExcluded(plugin.getModuleId())) {
				_log.debug(
					plugin.getPath() + " is discarded from plugins as it " +
					"contains another portal core beside " +
					Configuration.getWarPath());

				return;
			}

			Plugin otherPlugin =
				PluginUtil.getPluginById(plugin.getModuleId(), plugins);

			if (otherPlugin != null) {
				_log.debug(
					"More plugins are using the same module id, but " +
					"the patching-tool can only handle one instance of " +
					"the same plugin. Please edit the configuration to " +
					"exclude one of the plugins and use profiles.");

				_log.debug(
					"Problematic paths: " + otherPlugin.getPath() + "," +
					plugin.getPath());
				_log.debug(plugin.getPath() + " is discarded.");

				return;
			}

			plugins.add(plugin);
		}
		catch (Exception e) {
			_log.debug(
				"Skipping the " + FileUtil.getFileName(path) + " due to " +
				"problem: " + e.getMessage());
		}
	}

	/**
	 * The patches are joined with commas by `StringUtil.merge`, which receives plain objects here.
	 */
	private Properties _createPatchingProperties(
		Object[] patches, String[] fixedIssues) {

		Properties props = new Properties();

		_addBasicPatchingPropertiesValues(props);

		props.setProperty(
			"fixed.issues",
			StringUtil.merge(fixedIssues, ","));

		props.setProperty(
			"installed.patches",
			StringUtil.merge(patches, ","));

		return props;
	}

	/**
	 * "plugin.list" holds comma-separated keys. Key "a" reads "plugin.a.path" and "plugin.a.id".
	 * The keys are not trimmed, so "a, b" looks up "plugin. b.path". A key without a path is
	 * skipped, while a missing id is passed on as null.
	 */
	private void _discoverPluginsByManualConfig(SortedSet<Plugin> plugins) {

		String keysProperty = Configuration.getProperty("plugin.list");

		if (StringUtil.isNull(keysProperty)) {
			return;
		}

		String[] keys = keysProperty.split(",");

		for (String key : keys) {
			String pathProperty = "plugin." + key + ".path";
			String path = Configuration.getProperty(pathProperty);

			String idProperty = "plugin." + key + ".id";
			String forcedId = Configuration.getProperty(idProperty);

			if (StringUtil.isNull(path)) {
				_log.debug(
					"Skipping plugin " + key + " as the " + pathProperty +
					" contains no value");

				continue;
			}

			_addPlugin(plugins, path, forcedId);
		}
	}

	/**
	 * Scans the folder that contains the portal war, or "plugins.path" when it names an existing
	 * folder. An invalid "plugins.path" only logs a warning and falls back to the war's parent.
	 * Each subfolder becomes a candidate except tunnel-web and the one named like the portal's own
	 * folder.
	 */
	private void _discoverPluginsByPath(SortedSet<Plugin> plugins) {

		String portalFolder = StringUtil.getLastFolderName(
			Configuration.getWarPath());

		File pluginsRoot = new File(
			new File(Configuration.getWarPath()).getParent());

		String pluginsPath = Configuration.getPluginsPath();

		if (!StringUtil.isNull(pluginsPath)) {
			if (FileUtil.folderExists(pluginsPath)) {
				pluginsRoot = new File(pluginsPath);
			}
			else {
				_log.warn(
					"The specified 'plugins.path' directory doesn't exist: " +
					pluginsPath);
			}
		}

		for (String folder : pluginsRoot.list()) {
			String folderPath = pluginsRoot + "/" + folder;

			File pluginFolder = new File(folderPath);

			if (// If the folder is not a tunnel-web and not the portal itself
			!(folder.equals("tunnel-web") || folder.equals(portalFolder)) &&

				// Is a folder
				pluginFolder.isDirectory()) {

				_addPlugin(plugins, folderPath, null);
			}
		}
	}

	/**
	 * Searched only for build numbers starting with "60"; other builds get null. A non-empty
	 * "tunnel.web.path" is final: if that folder is missing, the result is null without trying the
	 * defaults. Otherwise the method tries ../tunnel-web/ and then ../tunnel-web.war/ beside the
	 * war.
	 */
	private String _findTunnelWeb() {
		if (!getBuildNumber().startsWith("60")) {
			return null;
		}

		String configFolder = Configuration.getProperty("tunnel.web.path");

		// Configuration exists and not empty
		if ((configFolder != null) && !configFolder.equals("")) {
			if (FileUtil.folderExists(configFolder)) {
				return configFolder;
			}

			_log.debug(
				"The tunnel.web.path property in the configuration was not " +
				"set proprerly.");

			_log.debug(
				"Couldn't find this folder: " + configFolder);

			return null;
		}

		configFolder = Configuration.getWarPath() + "/../tunnel-web/";

		if (FileUtil.folderExists(configFolder)) {
			return configFolder;
		}

		configFolder = Configuration.getWarPath() + "/../" + "tunnel-web.war/";

		if (FileUtil.folderExists(configFolder)) {
			return configFolder;
		}

		_log.debug(
			"Auto detection for tunnel-web has failed. Please set the " +
			"tunnel.web.path property in the configuration.");

		return null;
	}

	/**
	 * Issues are joined with commas and patches with spaces, matching the separators
	 * `getFixedIssues` and `getInstalledPatches` split on.
	 */
	private Map<String, String> _getManifestAttibutes(Patch[] patches) {
		String fixedIssues = StringUtil.merge(
			PatchUtil.getFixedIssues(patches), ",");

		String installedPatches = StringUtil.merge(patches, " ");

		Map<String, String> attributes = new HashMap<String, String>();

		attributes.put(LIFERAY_FIXED_ISSUES_KEY, fixedIssues);

		attributes.put(
			LIFERAY_INSTALLED_PATCHES_KEY,
			installedPatches);

		return attributes;
	}

	/**
	 * A path inside portal-impl.jar; TrueZIP reads and writes it as an entry of that archive.
	 */
	private File _getPatcherPropertiesFile() {
		return new File(
			Configuration.getWarPath() +
			"/WEB-INF/lib/portal-impl.jar/" +
			PATCHING_INFO_FILE);
	}

	private File _getPatcherPropertiesFileService() {
		return new File(
			Configuration.getGlobalLibPath() +
			"/portal-service.jar/" +
			PATCHING_INFO_FILE_SERVICE);
	}

	private PathTranslator _getPathTranslator(Patch patch) {
		if (patch.isPortalPatch()) {
			return _portalPathTranslator;
		}
		else {
			Plugin plugin = PluginUtil.getPluginByPatch(patch, listPlugins());

			return new PluginPathTranslator(plugin.getPath());
		}
	}

	/**
	 * First collects checksums, from all patches, of files under each dependency's prefix "<jdk
	 * folder>/<portal path>". Then, for each prefix, concatenates the checksums of the collected
	 * entries starting with it and stores the MD5 of that string. A prefix with no matching files
	 * is left out of the result.
	 */
	private Map<String, String> _getPluginDependencyCheckSums(
			Patch[] patches, PluginDependency[] pluginDependencies)
		throws Exception {

		Map<String, String> pluginDependencyFilesCheckSums =
			new HashMap<String, String>();

		List<String> pluginDependencyFilter = new ArrayList<String>();

		for (int i = 0; i < pluginDependencies.length; i++) {
			pluginDependencyFilter.add(
				getInstallationFolderInPatch() + "/" +
				pluginDependencies[i].getPortalPath());

			pluginDependencyFilesCheckSums.putAll(
				PatchUtil.getFileCheckSumsByFilter(
					patches, pluginDependencyFilter.get(i)));
		}

		Map<String, String> pluginDependencyCheckSums =
			new HashMap<String, String>();

		for (String filter : pluginDependencyFilter) {
			String concatenatedCheckSum = new String();

			for (Map.Entry<String, String> entry :
					pluginDependencyFilesCheckSums.entrySet()) {

				if (entry.getKey().startsWith(filter)) {
					concatenatedCheckSum =
						concatenatedCheckSum + entry.getValue();
				}
			}

			if (!StringUtil.isNull(concatenatedCheckSum)) {
				pluginDependencyCheckSums.put(
					filter, StringUtil.getHash(
						concatenatedCheckSum, "MD5"));
			}
		}

		return pluginDependencyCheckSums;
	}

	/**
	 * Non-jar files are returned unchanged. A jar maps to the file of the same name in the
	 * portal's WEB-INF/lib: a canonical path ending "/x.jar" becomes WAR/WEB-INF/lib/x.jar.
	 */
	private File _getPortalDependencyJar(File file)
		throws IOException {

		String fileName = file.getName();

		if (!(FileUtil.getExtension(fileName).equalsIgnoreCase(".jar"))) {
			return file;
		}

		String normalizedPath =
			StringUtil.pathNormalizeToUnix(file.getCanonicalPath());

		int pos = normalizedPath.lastIndexOf("/");

		if (pos > -1) {
			String path = StringUtil.pathNormalizeToUnix(
				Configuration.getWarPath() +
				"/WEB-INF/lib" +
				normalizedPath.substring(pos));

			return new File(path);
		}

		return file;
	}

	private boolean _isPluginModuleIdExcluded(String moduleId) {
		if (moduleId.startsWith("liferay/core-plugins")) {
			return true;
		}

		return false;
	}

	/**
	 * An excluded entry matches only when its canonical path equals the plugin's canonical path
	 * exactly, so subfolders are not excluded. Entries are not trimmed. An `IOException` on one
	 * entry is logged, and the loop moves on to the next entry.
	 */
	private boolean _isPluginPathExcluded(String path) {

		String excludedConfig = Configuration.getProperty(
			"plugin.exclude.paths");

		if (StringUtil.isNull(excludedConfig)) {
			return false;
		}

		String[] excludedPlugins = excludedConfig.split(",");

		File pluginPath = new File(path);

		for (String excludedPath : excludedPlugins) {
			try {
				File excludedFile = new File(excludedPath);

				if (!pluginPath.getCanonicalPath().equals(
					excludedFile.getCanonicalPath())) {

					continue;
				}

				return true;
			}
			catch (IOException e) {
				_log.debug(e);
			}

		}

		return false;
	}

	/**
	 * Returns empty properties when the file is missing or cannot be loaded; read errors are
	 * logged, not thrown.
	 */
	private Properties _readPatcherProperties() {
		File propertiesFile = _getPatcherPropertiesFile();

		Properties properties = new Properties();

		if (!propertiesFile.exists()) {
			return properties;
		}

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(propertiesFile);

			properties.load(fis);
		}
		catch (Exception e) {
			_log.error(e);
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (Exception e) {
					_log.error(e);
				}
			}
		}

		return properties;
	}

	/**
	 * For "60" builds, compares length first, then checksums only when the lengths match. All
	 * other builds use `FileUtil.sameFile`.
	 */
	private boolean _safeSameFile(File file1, File file2)
		throws Exception {

		if (!getBuildNumber().startsWith("60")) {
			return FileUtil.sameFile(file1, file2);
		}

		// For 6.0.x builds, compare length and checksums

		if (file1.length() != file2.length()) {
			return false;
		}

		byte[] checksum1 = FileUtil.getChecksum(file1);
		byte[] checksum2 = FileUtil.getChecksum(file2);

		return Arrays.equals(checksum1, checksum2);
	}

	/**
	 * Before rewriting, copies the manifest into the default backup archive under "WAR_PATH/<path
	 * relative to the war>". This happens only when no backup exists yet, so repeated calls keep
	 * the earliest copy. The relative path assumes `manifestPath` starts with the war path plus
	 * one separator. Given attributes are overwritten, and the other main attributes are kept.
	 */
	private void _setManifestAttributes(
			Map<String, String> attributes, String manifestPath)
		throws Exception{

		StringBuilder sb = new StringBuilder();

		File backupArchiveFile = new File(
			Configuration.getWarPath() + "/" +
			BACKUP_ARCHIVE_PATH);
		sb.append(backupArchiveFile.getAbsolutePath());
		sb.append("/");
		sb.append("WAR_PATH");
		sb.append("/");
		sb.append(
			manifestPath.substring(Configuration.getWarPath().length() + 1));

		File backupFile = new File(sb.toString());

		if (!backupFile.exists()) {
			FileUtil.copy(new File(manifestPath), backupFile);
		}

		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(new File(manifestPath));

			Manifest mf = new Manifest(fis);

			// Closed before the same file is reopened for writing below.
			fis.close();

			for (String attribute : attributes.keySet()) {
				mf.getMainAttributes().putValue(
					attribute, attributes.get(attribute));
			}

			fos = new FileOutputStream(new File(manifestPath));

			mf.write(fos);

			fos.close();
		}
		finally {
			if (fis != null) {
				fis.close();
			}

			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Returns true when the plugin has the dependency file, the portal copy exists, and the two
	 * differ. The comparison goes against the portal's WEB-INF/lib jar when the file is a jar, but
	 * any copy is made from the translated portal path. If either file is missing, the result is
	 * false.
	 */
	private boolean _updatePluginFile(
			Plugin plugin, PluginDependency pluginDependency, boolean dryRun)
		throws Exception {

		// Check if /WEB-INF/lib/file exists and is it's different

		File pluginFile = plugin.getFile(pluginDependency.getPluginPath());

		if (pluginFile.exists()) {
			File portalFile = new File(
				_portalPathTranslator.patcherToPortal(
					pluginDependency.getPortalPath()));

			if (portalFile.exists()) {
				if (!_safeSameFile(pluginFile, _getPortalDependencyJar(portalFile))) {
					if (!dryRun) {
						FileUtil.copy(portalFile, pluginFile);

						_log.debug(
							"Updated " + pluginDependency.getPluginPath() +
							" in the " + plugin.getName());
					}

					return true;
				}
				else {
					_log.debug(
						"Skipping the update of " +
						pluginDependency.getPluginPath() + " in the " +
						plugin.getName() + " as it's up-to-date.");
				}
			}
		}

		return false;
	}

	/**
	 * Both jars receive identical content, portal-impl.jar first. An exception on the first write
	 * leaves portal-service.jar unwritten.
	 */
	private void _writePatcherProperties(Properties props)
		throws IOException {

		_writePatcherProperties(props, _getPatcherPropertiesFile());
		_writePatcherProperties(props, _getPatcherPropertiesFileService());
	}

	private void _writePatcherProperties(Properties props, File file)
		throws IOException {

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);

			// Replaces the whole file, so any key not in `props` is lost.
			props.store(fos, "");
		}
		finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	private static Logger _log = Logger.getLogger(
		BinaryProduct.class);

	/**
	 * Static, so every instance shares it; `isTunnelWebConfigured` configures its tunnel-web
	 * mapping through a static setter.
	 */
	private static PathTranslator _portalPathTranslator =
		new BinaryPathTranslator();

	private String _jdkVersion;
	/**
	 * Manifest attributes read once by the constructor; later installs rewrite the jar's manifest
	 * but not this map.
	 */
	private Map<String, String> _manifest;
	/**
	 * Cache filled by the first `listPlugins` call; nothing in this class resets it.
	 */
	private Plugin[] _plugins;
	private String _tunnelWebPath;
	/**
	 * Set once the search has run, so a null `_tunnelWebPath` then means "not found" rather than
	 * "not searched".
	 */
	private boolean _tunnelWebTested;
	private String _version;

}
