/*
 * Models a portal installed as an exploded WAR plus global library jars, and reads and writes
 * inside jars and zips as if they were folders through TrueVFS. The constructor takes the build
 * number and version from the portal-impl.jar manifest and, on isLiferay7 installs, sets up
 * archive detection and the OSGi module folders. installPatches groups patches by target (the
 * portal or a deployed plugin), backs up and installs files, records dependencies, can validate
 * module deployment, and then stamps manifests and patcher properties. If any step fails it calls
 * revertPatches and may reinstall the previous patch level. The plugin list, installed patches and
 * tunnel-web lookup are computed once and cached in fields, and TVFS.umount is called to commit
 * archive writes at fixed points.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Collision;
import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.DeploymentValidationException;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.actions.AutoDiscoveryAction;
import com.liferay.tools.patching.comparator.PluginComparator;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.modules.ModuleIndexValidator;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.PluginDependencyUtil;
import com.liferay.tools.patching.util.PluginUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Manifest;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TConfig;
import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;
import net.java.truevfs.access.TFileOutputStream;
import net.java.truevfs.access.TVFS;
import net.java.truevfs.comp.zipdriver.JarDriver;
import net.java.truevfs.comp.zipdriver.ZipDriver;

import org.apache.log4j.Logger;

public class BinaryProduct extends BaseProduct {

	/**
	 * Zip that holds the original copies of files replaced by patches. revertPatches restores from
	 * it under the WAR and under each plugin path, and _setManifestAttributes keeps untouched
	 * manifests under its WAR_PATH folder.
	 */
	public static final String BACKUP_ARCHIVE_PATH =
		"/WEB-INF/patching-backup.zip";
	public static final String CHECKSUM = "Checksum";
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
	 * Archive that holds a previous patch level. The rollback in installPatches checks that it
	 * exists, and restorePatchLevel reinstalls the patches found inside it.
	 */
	public static final String PATCH_BACKUP_ARCHIVE_PATH =
		"/WEB-INF/patch-level-backup.zip";

	/**
	 * Written inside portal-impl.jar, or inside portal-impl-patch-info.jar on isLiferay7 installs;
	 * see _getPatcherPropertiesFile.
	 */
	public static final String PATCHING_INFO_FILE = "patcher.properties";

	/**
	 * Written inside portal-service.jar, or inside portal-kernel-patch-info.jar on isLiferay7
	 * installs, with the same content as PATCHING_INFO_FILE.
	 */
	public static final String PATCHING_INFO_FILE_SERVICE =
		"patcher-service.properties";

	public BinaryProduct() throws ConfigurationException {
		this(true);
	}

	/**
	 * Passing false skips archive detection and OSGi folder setup even on isLiferay7 installs, so
	 * only the manifest data is loaded.
	 */
	public BinaryProduct(boolean verifyOSGiDependencies)
		throws ConfigurationException {

		try {
			// TrueVFS treats portal-impl.jar as a folder, so the manifest is reached by appending
			// its entry path to the jar path.
			TFile manifestFile =
				new TFile(Configuration.getWarPath() +
					"/WEB-INF/lib/portal-impl.jar/" + "META-INF/MANIFEST.MF");

			if (!manifestFile.exists()) {
				throw new ConfigurationException("Couldn't find the " +
					"portal-impl.jar. Please check the configuration " +
						"or run auto-discovery again.");
			}

			TFile portalServiceJar =
				new PTFile(Configuration.getGlobalLibPath() +
					"/portal-service.jar").getFile();
			TFile portalKernelJar =
				new PTFile(Configuration.getGlobalLibPath() +
					"/portal-kernel.jar").getFile();

			// Only the case where both jars are missing is fatal. The kernel properties writer
			// uses portal-kernel on isLiferay7 installs and portal-service otherwise.
			if(!portalServiceJar.exists() && !portalKernelJar.exists()) {
				throw new ConfigurationException("Couldn't find either " + 
					"portal-service.jar or " 
					+ "portal-kernel.jar" 
					+ ". Please check the configuration "
					+ "or run auto-discovery again.");
			}

			_manifest = FileUtil.getManifestMap(manifestFile);

			// The parent build number wins over the plain build number. For example, a manifest
			// with parent 6210 and build 6215 gives buildNumber "6210", and the build key is read
			// only when the parent key is null or empty.
			String mfBuildNumber = _manifest.get(
				LIFERAY_PARENT_BUILD_NUMBER_KEY);

			if (StringUtil.isNull(mfBuildNumber)) {
				mfBuildNumber = _manifest.get(LIFERAY_BUILD_NUMBER_KEY);
			}

			_version = _manifest.get(LIFERAY_VERSION_KEY);

			// A missing version is allowed and leaves _version null; only a missing build number
			// stops construction.
			if (StringUtil.isNull(mfBuildNumber)) {
				throw new ConfigurationException("Unknown product version.");
			}

			buildNumber = mfBuildNumber;

			// Archive detection must be installed before any lpkg path is resolved, and the
			// default folders must be filled in before _verifyModuleDirectories checks them.
			if (verifyOSGiDependencies && isLiferay7()) {
				_setLPKGArchiveDetection();

				_setupDefaultModuleDirectories();

				_verifyModuleDirectories();
			}
		}
		catch (Exception e) {
			// Every failure, including a ConfigurationException thrown above, reaches the caller
			// wrapped as the cause of a new ConfigurationException.
			throw new ConfigurationException(e);
		}
	}

	/**
	 * Builds a path inside a backup zip, which TrueVFS then opens as a folder. With id "7" and
	 * file "a.jsp" the path ends in patching-backup-7.zip/a.jsp; a null or empty id selects
	 * patching-backup.zip.
	 */
	@Override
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

	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	/**
	 * Compares every discovered plugin against the keys of filesToInstall. Hook JSPs are matched
	 * under the "WAR_PATH/" prefix and ext changes through PluginUtil.translateExtPath. A plugin
	 * can add several collisions, and an empty map gives an empty array.
	 */
	public Collision[] getCollisions(Map<String, FileInfo> filesToInstall) {
		List<Collision> collisions = new ArrayList<Collision>();

		for (Plugin plugin : listPlugins()) {
			for (String customJsp : plugin.getCustomJsps()) {
				String patchFile =
					"WAR_PATH/" + customJsp;

				if (filesToInstall.containsKey(patchFile)) {
					FileInfo fileInfo = filesToInstall.get(patchFile);
					collisions.add(
						new Collision(customJsp, fileInfo.getPatch(),
						plugin, Collision.TYPE_HOOK));
				}
			}

			for (String extFile : plugin.getExtChanges()) {
				String patchFile = PluginUtil.translateExtPath(extFile);

				if (filesToInstall.containsKey(patchFile)) {
					FileInfo fileInfo = filesToInstall.get(patchFile);
					collisions.add(
						new Collision(extFile, fileInfo.getPatch(),
						plugin, Collision.TYPE_EXT));
				}
			}
		}

		return collisions.toArray(new Collision[collisions.size()]);
	}

	@Override
	public String[] getFixedIssues() throws Exception {
		// The manifest stores issues separated by commas with no trimming; a missing key gives an
		// empty array, not null.
		String fixedIssuesValue = _manifest.get(LIFERAY_FIXED_ISSUES_KEY);

		if (StringUtil.isNull(fixedIssuesValue)) {
			return new String[0];
		}

		return fixedIssuesValue.split(",");
	}

	/**
	 * Portal-only variant: it resolves against the WAR path with the shared portal translator, so
	 * files for plugins are not mapped to plugin folders here.
	 */
	public Map<String, FileInfo> getFixesToInstall(Patch[] patches)
		throws Exception {

		return getFixesToInstall(
			Configuration.getWarPath(), patches, _portalPathTranslator);
	}

	/**
	 * This is the folder of the patch archive that holds the files. Without isLiferay7 it is the
	 * JDK folder, "jdk6" unless setJDKVersion stored "jdk5".
	 */
	@Override
	public String getInstallationFolderInPatch() {
		if (isLiferay7()) {
			return "binaries";
		}
		else {
			return getJDKVersion();
		}
	}

	@Override
	public String[] getInstalledPatches() throws Exception {
		// Returns the cached result when the field is already set, so patches installed later are
		// not picked up by this instance.
		if (installedPatches != null) {
			return installedPatches;
		}

		SortedSet<String> installedPatchSet = new TreeSet<>();

		String patchList = _manifest.get(LIFERAY_INSTALLED_PATCHES_KEY);

		if (!StringUtil.isNull(patchList)) {
			// The manifest list is separated by spaces, matching how _getManifestAttibutes writes
			// it; fixed issues use commas instead.
			String[] portalPatches = patchList.split(" ");

			installedPatchSet.addAll(Arrays.asList(portalPatches));
		}

		// Each plugin keeps its own installed list under its WEB-INF. The TreeSet merges these
		// with the portal list, removing duplicates and sorting names lexicographically.
		for (Plugin plugin : listPlugins()) {
			String[] pluginInstalled =
				getInstalledPatches(plugin.getPath() + "/WEB-INF/");

			installedPatchSet.addAll(Arrays.asList(pluginInstalled));
		}

		installedPatches = installedPatchSet.toArray(
			new String[installedPatchSet.size()]);

		return installedPatches;
	}

	public String getJDKVersion() {
		// A null _jdkVersion, meaning it was never set to "jdk5", falls back to "jdk6".
		return _jdkVersion == null ? "jdk6" : _jdkVersion;
	}

	@Override
	public String getPatchHistoryFilePath() {
		return Configuration.getWarPath() + "/WEB-INF/" +
			"patching-history.txt";
	}

	/**
	 * A null or empty file returns the archive path itself; both the rollback existence check and
	 * restorePatchLevel rely on that.
	 */
	@Override
	public String getPatchLevelBackupFilename(String file) {
		StringBuffer fullPath = new StringBuffer(4);

		fullPath.append(Configuration.getWarPath());
		fullPath.append(PATCH_BACKUP_ARCHIVE_PATH);

		if (!StringUtil.isNull(file)) {
			fullPath.append("/");
			fullPath.append(file);
		}

		return fullPath.toString();
	}

	@Override
	public String getProductType() {
		return "binary";
	}

	@Override
	public String getVersion() {
		return _version;
	}

	/**
	 * An empty Command carries no keywords, so validation runs when the indexer is enabled, and a
	 * failed validation throws.
	 */
	@Override
	public void installPatches(Patch[] allPatches) throws Exception {
		installPatches(allPatches, new Command(new String[0]));
	}

	public void installPatches(Patch[] allPatches, Command command)
		throws Exception {

		try {
			// PTFile keeps this set statically, so it must be in place before any PTFile below is
			// built; revertPatches and updateUtils each replace it with their own set.
			PTFile.setFullFileReplacements(
				PatchUtil.getFullFileReplacements(allPatches, true));

			// Stays null and is passed unchanged to backupFiles and addBackupFile for every
			// target.
			String backupId = null;

			Map<String, SortedSet<Patch>> patchesByPlugin =
				PatchUtil.getPatchesByPlugin(allPatches, listPlugins());

			// Each key is one target. The portal id uses the WAR path and the shared translator,
			// while a plugin id uses the plugin folder and a PluginPathTranslator rooted there.
			for (String pluginId : patchesByPlugin.keySet()) {
				String warPath = Configuration.getWarPath();
				SortedSet<Patch> patchSet = patchesByPlugin.get(pluginId);
				Patch[] patches =
					patchSet.toArray(new Patch[patchSet.size()]);

				boolean portal = PluginUtil.isPortal(pluginId);

				Plugin plugin = null;

				PathTranslator pathTranslator = _portalPathTranslator;

				if (!portal) {
					plugin = PluginUtil.getPluginById(pluginId, listPlugins());

					if (plugin == null) {

						// patches contain a plugin, what isn't installed

						continue;
					}

					warPath = plugin.getPath();
					pathTranslator = new PluginPathTranslator(warPath);
				}

				Map<String, FileInfo> filesToInstall =
					getFixesToInstall(warPath, patches, pathTranslator);

				PluginDependency[] pluginDependencies =
					PatchUtil.getPluginDependencies(patches);

				// The progress total is two steps per file to install.
				OutputUtil.initPercentage("Installing patches: ",
					filesToInstall.size() * 2);

				// Backups are taken before installFiles overwrites anything, so revertPatches in
				// the catch block can restore the originals.
				backupFiles(patches, warPath, filesToInstall, backupId);

				installFiles(warPath, filesToInstall);

				if (firstModification) {
					OutputUtil.ready();
				}

				// Dependency checksums go into manifests only on installs without isLiferay7;
				// setPluginDependencyManifestAttributes depends on the JDK installation folder
				// layout for its offsets.
				if (!isLiferay7()) {
					setPluginDependencyManifestAttributes(
							patches, pluginDependencies);
				}

				Collision[] collisions = getCollisions(filesToInstall);

				// Collisions are only reported; installation continues even when a plugin and a
				// patch change the same file.
				if (collisions.length > 0) {
					_log.warn("WARNING: Plugins and patches are modifying the"
						+ " same files. Please run \"patching-tool "
						+ "list-collisions\" to review the possible "
						+ "collisions.");
				}

				OutputUtil.printDisclaimers();

				addBackupFile(
					PatchUtil.prepareNewFiles(filesToInstall), backupId, "new_files.list");

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				PluginDependencyUtil.toXml(pluginDependencies, bos);

				addBackupFile(
					bos.toByteArray(),
					"deps",
					"plugin_dependencies.xml");

				// Commits all pending archive writes so that validation and the later manifest
				// updates see the installed files.
				TVFS.umount();

				try {
					// "-validation=off" skips the check, and "-validation=no-fail" turns a failure
					// into a warning. validateDeployment also runs at most once per instance, so
					// later targets in this loop are not validated again.
					if (!command.isSetKeyword("-validation=off") &&
						Configuration.isTargetPlatformIndexerEnabled()) {

						validateDeployment(command.isSetKeyword("-validation=no-fail"));
					}
				}
				catch (DeploymentValidationException dve) {
					_log.error("Deployment was unsuccessful.");

					throw dve;
				}

				// The portal records its patch level in the impl manifest (only without
				// isLiferay7) and in the patcher properties. A plugin records it in a file under
				// its own WEB-INF, which getInstalledPatches later reads.
				if (portal) {
					if (!isLiferay7()) {
						_setManifestAttributes(
								_getManifestAttibutes(patches),
								PatcherConstants.PORTALIMPL_MANIFEST_FILE_NAME);
					}

					_writePatcherProperties(_createPatchingProperties(
						patches, PatchUtil.getFixedIssues(patches)));
				}
				else {
					setInstalledPatches(warPath + "/WEB-INF/",
						patches);
				}
			}
		}
		catch (Exception e) {
			// Rollback order: commit pending writes, restore every backup through revertPatches,
			// commit again, then reinstall the saved patch level only when validation failed.
			_log.error("Problem occurred during installation. " +
				"Rolling back...");

			_log.debug(e);

			TVFS.umount();

			revertPatches();

			TVFS.umount();

			if (e instanceof DeploymentValidationException) {
				TFile backupPatchArchive =
						new TFile(
							getPatchLevelBackupFilename(""));

				if (backupPatchArchive.exists()) {
					_log.warn("Restoring the previous patch level...");

					// restorePatchLevel calls installPatches again. Validation does not repeat
					// there, because validateDeployment has already cleared
					// _deploymentValidationRequired, so this path cannot loop.
					restorePatchLevel();
				}
				else {
					_log.debug("There is no patch backup " +
						"to be restored.");
				}
			}

			// The original exception is rethrown after rollback, so callers still see the cause of
			// the failure.
			throw e;
		}
		finally {
			TVFS.umount();
		}
	}
	
	@Override
	public boolean isTunnelWebConfigured() {
		// The lookup runs once per instance. The result, including null, is also pushed to
		// BinaryPathTranslator's static tunnel-web path, which affects every translator.
		if (!_tunnelWebTested) {
			_tunnelWebPath = _findTunnelWeb();

			_tunnelWebTested = true;

			BinaryPathTranslator.setTunnelWebPath(_tunnelWebPath);
		}

		if (_tunnelWebPath == null) {
			return false;
		}

		return true;
	}

	@Override
	public Plugin[] listPlugins() {
		// The list is discovered once and then cached, including an empty result from an unknown
		// discovery method.
		if (_plugins != null) {
			return _plugins;
		}

		// PluginComparator both orders the set and decides which plugins count as equal, so equal
		// entries collapse.
		SortedSet<Plugin> plugins = new TreeSet<Plugin>(
			new PluginComparator());

		String discoveryMethod = Configuration.getProperty(
			"plugin.discovery.method");

		// A null or empty "plugin.discovery.method" means auto-discovery. With "both", folder
		// scanning runs first, so a plugin found that way keeps its module id over a manually
		// configured one.
		if (StringUtil.isNull(discoveryMethod) ||
			discoveryMethod.equals("auto-discovery")) {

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
			_log.error("Unknown plugin discovery method: '" + discoveryMethod +
				"'. Plugins won't be loaded. Please check the " +
				"plugin.discovery.method" +
				" value in the configuration.");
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
	 * Restores the portal from its backup zip, then each plugin from its own, deletes each
	 * plugin's installed-patches file, and finally rewrites the patcher properties with empty
	 * patch and issue lists.
	 */
	@Override
	public void revertPatches() throws Exception {
		try {
			PTFile.setFullFileReplacements(
				PatchUtil.getBackupFullFileReplacements(this));

			// Called for its side effect: it sets BinaryPathTranslator's tunnel-web path before
			// backup paths are translated.
			isTunnelWebConfigured();

			OutputUtil.initPercentage(
				"Cleaning up: ", readBackupSize(null));

			// Canonical paths are used for the portal, while plugin paths are passed as
			// discovered.
			revertFilesInFolder(
				new TFile(Configuration.getWarPath()).getCanonicalPath(),
				new TFile(Configuration.getWarPath() + "/" +
					BACKUP_ARCHIVE_PATH).getCanonicalPath(),
				_portalPathTranslator);

			for (Plugin plugin : listPlugins()) {
				PathTranslator pluginPathTranslator =
					new PluginPathTranslator(plugin.getPath());

				revertFilesInFolder(
					plugin.getPath(),
					plugin.getPath() + "/" +
						BACKUP_ARCHIVE_PATH,
					pluginPathTranslator);

				TFile installedPatchesFile =
					new PTFile(plugin.getPath() + "/WEB-INF/" +
					"/patching-installed-patches.txt").getFile();

				if (installedPatchesFile.exists()) {
					FileUtil.delete(installedPatchesFile);
				}
			}

			OutputUtil.ready();

			// Reset product info

			_writePatcherProperties(_createPatchingProperties(
				new Patch[0], new String[0]));
		}
		finally {
			TVFS.umount();
		}
	}

	/**
	 * Only "jdk5" is stored. Null, empty and "jdk6" are ignored silently, and any other value is
	 * logged and ignored; for example, "jdk7" leaves getJDKVersion at "jdk6".
	 */
	public void setJDKVersion(String jdkVersion) {
		if ("jdk5".equals(jdkVersion)) {
			_jdkVersion = jdkVersion;
		}
		else if (!StringUtil.isNull(jdkVersion) &&
				!"jdk6".equals(jdkVersion)) {

			_log.debug("jdk.version property is obsolete"
				+ " and should only be used to force jdk5 support in"
				+ " old portal versions. Ignoring current setting.");
		}
	}

	/**
	 * Writes each dependency's combined checksum into two manifests: one found by stripping the
	 * patch folder prefix from the key, and one under WEB-INF/lib named after the key's last path
	 * element.
	 */
	public void setPluginDependencyManifestAttributes(
			Patch[] patches, PluginDependency[] pluginDependencies)
			throws Exception {

		Map<String, String> pluginDependencyCheckSums =
			_getPluginDependencyCheckSums(patches, pluginDependencies);

		for (Map.Entry<String, String> pluginDependency
				: pluginDependencyCheckSums.entrySet()) {

			Map<String, String> attribute = new HashMap<String, String>();

			attribute.put(CHECKSUM, pluginDependency.getValue());

			// For example, with folder "jdk6" the offset is 4 + 1 + 8 = 13, so the key
			// "jdk6/WAR_PATH/WEB-INF/lib/util-java.jar" yields "/WEB-INF/lib/util-java.jar".
			int offset = getInstallationFolderInPatch().length() +
				"/".length() +
				"WAR_PATH".length();

			String dependencyManifestPath1;

			dependencyManifestPath1 = StringUtil.pathNormalizeToUnix(
				Configuration.getWarPath() +
				pluginDependency.getKey().substring(offset) +
				"/META-INF/MANIFEST.MF");

			// The text from the last slash, here "/util-java.jar", places the second manifest at
			// WEB-INF/lib/util-java.jar. It points to the same file as the first whenever the
			// dependency already lives in WEB-INF/lib.
			int pos = pluginDependency.getKey().lastIndexOf("/");

			String dependencyManifestPath2 = StringUtil.pathNormalizeToUnix(
				Configuration.getWarPath() + "/WEB-INF/lib" +
				pluginDependency.getKey().substring(pos) +
				"/META-INF/MANIFEST.MF");

			_setManifestAttributes(attribute,
				dependencyManifestPath1);

			_setManifestAttributes(attribute,
				dependencyManifestPath2);
		}
	}

	/**
	 * Reads the existing properties and overwrites only the tool version and patch folder values,
	 * so fixed.issues and installed.patches are kept.
	 */
	public void updatePatcherProperties() throws IOException {
		Properties properties = _readPatcherProperties();

		_addBasicPatchingPropertiesValues(properties);

		_writePatcherProperties(properties);
	}

	public void updateUtils(PluginDependency[] pluginDependencies)
			throws Exception {

		boolean pluginsNeedUpdate = false;

		// "notify" (the default) does a dry run and prints a hint, "true" copies updated libraries
		// into plugins, and any other value does nothing.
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
			_log.info("Some of the plugins has an outdated version of the " +
				"patched libraries. Please run the patching-tool with the " +
				"update-plugins parameter to update the libraries in the " +
				"deployed plugins.");
		}
	}

	public boolean updateUtils(PluginDependency[] pluginDependencies,
		boolean dryRun) throws Exception {

		// An empty replacement set makes PTFile resolve paths without any patch replacements while
		// plugin files are compared.
		PTFile.setFullFileReplacements(Collections.emptySet());

		boolean changed = false;

		for (Plugin plugin : listPlugins()) {
			String[] depJars = plugin.getPluginPackage().
				getPortalDependencyJars();
			String[] depTlds = plugin.getPluginPackage().
				getPortalDependencyTlds();

			// Sorting is required because binarySearch gives undefined results on unsorted arrays.
			Arrays.sort(depJars);
			Arrays.sort(depTlds);

			for (PluginDependency pluginDependency : pluginDependencies) {
				boolean add = false;

				// Auto dependencies apply to every plugin; the others apply only when the plugin's
				// package lists the name as a portal dependency jar or TLD.
				if (pluginDependency.isAuto()) {
					add = true;
				}
				else if (Arrays.binarySearch(depJars,
					pluginDependency.getName()) >= 0 ||
					Arrays.binarySearch(depTlds, pluginDependency.getName()) >= 0) {

					add = true;
				}

				if (add) {
					if (_updatePluginFile(plugin, pluginDependency, dryRun)) {
						changed = true;

						// A dry run only needs to know that at least one file differs, so it
						// returns at the first outdated file.
						if (dryRun) {
							return changed;
						}
					}
				}
			}
		}

		return changed;
	}

	protected void restorePatchLevel() throws Exception {
		String backupArchivePath = getPatchLevelBackupFilename("");

		// Patches are read from inside the patch-level backup zip, which TrueVFS opens as a folder
		// because of the trailing slash.
		Patch[] patches = PatchUtil.getPatchList(
				PatchUtil.getAvailablePatches(
						backupArchivePath + "/", this));

		if (patches.length > 0) {
			_log.info("Patch level backup contains the following patches: " +
				StringUtil.merge(patches, ", "));
		}

		PatchUtil.verifyPatches(patches);

		// Reuses the normal install path, including its backups and rollback, and then appends the
		// restored level to the patch history file.
		installPatches(patches);

		PatchUtil.logPatchLevel(patches, getPatchHistoryFilePath());
	}

	protected void validateDeployment(boolean noFail)
		throws DeploymentValidationException {

		// Runs only on isLiferay7 installs and only on the first call per instance, because the
		// flag is cleared before validating.
		if (!isLiferay7() || !_deploymentValidationRequired) {
			return;
		}

		_deploymentValidationRequired = false;

		ModuleIndexValidator miv = new ModuleIndexValidator();

		try {
			miv.doValidation();
		}
		catch (ConfigurationException ce) {
			_log.error(ce);
		}

		if (!miv.isSuccessValidation()) {
			if (!noFail) {
				throw new DeploymentValidationException(
					"Deployment validation failed!");
			}
			else {
				_log.warn("Deployment validation failed, but ignored!");

				_log.info("Please review the logs" +
					" for more information.");
			}
		}
	}

	/**
	 * Shared by _createPatchingProperties and updatePatcherProperties so both write the same tool
	 * and folder keys.
	 */
	private void _addBasicPatchingPropertiesValues(Properties props) {
		props.setProperty(
			"patch.directory", Configuration.getPatchesFolder());

		props.setProperty(
			"patching.tool.version",
			String.valueOf(PatchUtil.getPatchingToolVersion()));

		props.setProperty(
			"patching.tool.version.display.name",
			String.valueOf(PatchUtil.getPatchingToolVersionDisplayName()));
	}

	/**
	 * Filters run in this order: excluded paths, core-plugin module ids, then duplicate module
	 * ids. The first plugin added with a given id wins, and any exception while building the
	 * Plugin skips that folder with only a debug message.
	 */
	private void _addPlugin(
		SortedSet<Plugin> plugins, String path, String pluginId) {

		try {
			if (_isPluginPathExcluded(path)) {
				return;
			}

			Plugin plugin = new Plugin(this, path, pluginId);

			if (_isPluginModuleIdExcluded(plugin.getModuleId())) {
				_log.debug(plugin.getPath() + " is discarded from plugins" +
					" as it contains another portal core beside " +
					Configuration.getWarPath());

				return;
			}

			Plugin otherPlugin =
				PluginUtil.getPluginById(plugin.getModuleId(), plugins);

			if (otherPlugin != null) {
				_log.debug("More plugins are using the same module id," +
					" but the patching-tool can only handle one instance of" +
					" the same plugin. Please edit the configuration to" +
					" exclude one of the plugins and use profiles.");

				_log.debug("Problematic paths: " + otherPlugin.getPath() +
					"," + plugin.getPath());

				_log.debug(plugin.getPath() + " is discarded.");

				return;
			}

			plugins.add(plugin);
		}
		catch (Exception e) {
			_log.debug("Skipping the " + FileUtil.getFileName(path) +
				" due to problem: " + e.getMessage());
		}
	}

	/**
	 * Patches and issues are both joined with commas here, unlike the manifest, which separates
	 * installed patches with spaces.
	 */
	private Properties _createPatchingProperties(
		Object[] patches, String[] fixedIssues) {

		Properties props = new Properties();

		_addBasicPatchingPropertiesValues(props);

		props.setProperty(
			"fixed.issues", StringUtil.merge(fixedIssues, ","));

		props.setProperty(
			"installed.patches", StringUtil.merge(patches, ","));

		return props;
	}

	/**
	 * Each key in "plugin.list" selects "plugin.<key>.path" and an optional "plugin.<key>.id". For
	 * example, "a,b" reads plugin.a.path and plugin.b.path, and keys are not trimmed. A key with
	 * no path is skipped.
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
				_log.debug("Skipping plugin " + key + " as the " +
					pathProperty + " contains no value");

				continue;
			}

			_addPlugin(plugins, path, forcedId);
		}
	}

	/**
	 * By default, siblings of the WAR folder are scanned. A "plugins.path" that exists replaces
	 * that root; one that does not exist is logged, and the sibling root is kept.
	 */
	private void _discoverPluginsByPath(SortedSet<Plugin> plugins) {
		String portalFolder = StringUtil.getLastFolderName(Configuration.getWarPath());

		TFile pluginsRoot = new PTFile(new PTFile(
				Configuration.getWarPath()).getFile().getParent()).getFile();

		String pluginsPath = Configuration.getPluginsPath();

		if (!StringUtil.isNull(pluginsPath)) {
			if (FileUtil.folderExists(pluginsPath)) {
				pluginsRoot = new PTFile(pluginsPath).getFile();
			}
			else {
				_log.warn("The specified '" +
						"plugins.path" +
					"' directory doesn't exist: " + pluginsPath);
			}
		}

		for (String folder : pluginsRoot.list()) {
			String folderPath = pluginsRoot + "/" + folder;

			TFile pluginFolder = new PTFile(folderPath).getFile();

			// Skips tunnel-web, the portal's own folder (compared by its last folder name) and
			// anything that is not a directory.
			if (!folder.equals("tunnel-web") &&
				!folder.equals(portalFolder) &&
				pluginFolder.isDirectory()) {

				_addPlugin(plugins, folderPath, null);
			}
		}
	}

	private String _findTunnelWeb() {
		// Only build numbers beginning with "60" look for tunnel-web; all others return null.
		if (!getBuildNumber().startsWith("60")) {
			return null;
		}

		String configFolder = Configuration.getProperty("tunnel.web.path");

		// An explicit "tunnel.web.path" ends the search: if the folder does not exist, null is
		// returned without trying the sibling defaults.
		if (configFolder != null && !configFolder.equals("")) {
			if (FileUtil.folderExists(configFolder)) {
				return configFolder;
			}
			else {
				_log.debug("The tunnel.web.path property in the configuration" +
					" was not set proprerly.");

				_log.debug("Couldn't find this folder: " + configFolder);

				return null;
			}
		}

		// Falls back to a sibling of the WAR named tunnel-web, then to tunnel-web.war.
		configFolder =
			Configuration.getWarPath() + "/../" + "tunnel-web" + "/";

		if (FileUtil.folderExists(configFolder)) {
			return configFolder;
		}

		configFolder =
			Configuration.getWarPath() + "/../" + "tunnel-web" +
			".war/";

		if (FileUtil.folderExists(configFolder)) {
			return configFolder;
		}

		_log.debug("Auto detection for "
				+ "tunnel-web" + " has failed. "
				+ "Please set the "
				+ "tunnel.web.path"
				+ " property in the configuration.");

		return null;
	}

	private Map<String, String> _getManifestAttibutes(Patch[] patches) {
		String fixedIssues = StringUtil.merge(
			PatchUtil.getFixedIssues(patches), ",");

		// Patches are joined with spaces so that getInstalledPatches can split the manifest value
		// on spaces.
		String installedPatches = StringUtil.merge(patches, " ");

		Map<String, String> attributes = new HashMap<String, String>();

		attributes.put(LIFERAY_FIXED_ISSUES_KEY, fixedIssues);
		attributes.put(LIFERAY_INSTALLED_PATCHES_KEY, installedPatches);

		return attributes;
	}

	private TFile _getPatcherPropertiesFile() {
		TFile propertiesFile;

		if (isLiferay7()) {
			// The WAR path is joined directly to "WEB-INF/lib/" with no separator added.
			// isLiferay7 installs keep the properties in a separate patch-info jar instead of
			// portal-impl.jar.
			propertiesFile = new TFile(Configuration.getWarPath()
				+ "WEB-INF/lib/"
				+ "portal-impl-patch-info.jar/"
				+ PATCHING_INFO_FILE);
		} else {
			propertiesFile = new PTFile(Configuration.getWarPath()
				+ "WEB-INF/lib/"
				+ "portal-impl.jar/"
				+ PATCHING_INFO_FILE).getFile();
		}

		return propertiesFile;
	}

	private TFile _getPatcherPropertiesFileKernel() {
		TFile propertiesFile;

		if (isLiferay7()) {
			propertiesFile = new PTFile(Configuration.getGlobalLibPath()
				+ "portal-kernel-patch-info.jar/"
				+ PATCHING_INFO_FILE_SERVICE).getFile();
		} else {
			propertiesFile = new PTFile(Configuration.getGlobalLibPath()
				+ "portal-service.jar/"
				+ PATCHING_INFO_FILE_SERVICE).getFile();
		}

		return propertiesFile;
	}

	/**
	 * For each dependency, a filter is built as installation folder + "/" + portal path, and the
	 * checksums of all patch files under that filter are collected. The values whose keys start
	 * with each filter are then concatenated and hashed with MD5. A filter with no matching files
	 * gets no entry.
	 */
	private Map<String, String> _getPluginDependencyCheckSums(
			Patch[] patches, PluginDependency[] pluginDependencies)
			throws Exception {

		Map<String, String> pluginDependencyFilesCheckSums =
			new HashMap<String, String>();

		List<String> pluginDependencyFilter = new ArrayList<String>();

		for (int i = 0; i < pluginDependencies.length; i++) {
			pluginDependencyFilter.add(getInstallationFolderInPatch()
				+ "/"
				+ pluginDependencies[i].getPortalPath());

			pluginDependencyFilesCheckSums.putAll(
				PatchUtil.getFileCheckSumsByFilter(
					patches,
					pluginDependencyFilter.get(i)));
		}

		Map<String, String> pluginDependencyCheckSums =
			new HashMap<String, String>();

		for (String filter : pluginDependencyFilter) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry
					: pluginDependencyFilesCheckSums.entrySet()) {

				if (entry.getKey().startsWith(filter)) {
					sb.append(entry.getValue());
				}
			}

			String concatenatedCheckSum = sb.toString();

			if (!StringUtil.isNull(concatenatedCheckSum)) {
				pluginDependencyCheckSums.put(
					filter,
					StringUtil.getHash(
							concatenatedCheckSum, "MD5"));
			}
		}

		return pluginDependencyCheckSums;
	}

	/**
	 * Non-jar files are returned unchanged. A jar is mapped to the copy with the same name under
	 * WEB-INF/lib; for example, ".../lib/ext/util-java.jar" becomes
	 * "<war>/WEB-INF/lib/util-java.jar".
	 */
	private TFile _getPortalDependencyJar(TFile file) throws IOException {
		String fileName = file.getName();

		if (!FileUtil.getExtension(fileName).equalsIgnoreCase(".jar")) {
			return file;
		}

		String normalizedPath = StringUtil.pathNormalizeToUnix(
			file.getCanonicalPath());

		int pos = normalizedPath.lastIndexOf("/");

		if (pos > -1) {
			String path = StringUtil.pathNormalizeToUnix(
				Configuration.getWarPath() + "/WEB-INF/lib" +
				normalizedPath.substring(pos));

			return new PTFile(path).getFile();
		}
		else {
			return file;
		}
	}

	private boolean _isPluginModuleIdExcluded(String moduleId) {
		// A plugin whose module id starts with "liferay/core-plugins" is treated as containing
		// another portal core and is dropped.
		if (moduleId.startsWith("liferay/core-plugins")) {
			return true;
		}

		return false;
	}

	/**
	 * "plugin.exclude.paths" is a comma list compared by canonical path. An entry that cannot be
	 * resolved is logged and skipped, and the other entries are still checked.
	 */
	private boolean _isPluginPathExcluded(String path) {
		String excludedConfig = Configuration.getProperty(
			"plugin.exclude.paths");

		if (StringUtil.isNull(excludedConfig)) {
			return false;
		}

		String[] excludedPlugins = excludedConfig.split(",");

		TFile pluginPath = new PTFile(path).getFile();

		for (String excludedPath : excludedPlugins) {
			try {
				TFile excludedFile = new PTFile(excludedPath).getFile();

				if (pluginPath.getCanonicalPath().equals(
					excludedFile.getCanonicalPath())) {

					return true;
				}
			}
			catch (IOException e) {
				_log.debug(e);
			}
		}

		return false;
	}

	/**
	 * A missing file gives empty properties, and a read error is logged, so callers always get a
	 * Properties object, possibly partial.
	 */
	private Properties _readPatcherProperties() {
		TFile propertiesFile = _getPatcherPropertiesFile();

		Properties properties = new Properties();

		if (!propertiesFile.exists()) {
			return properties;
		}

		TFileInputStream fis = null;

		try {
			fis = new TFileInputStream(propertiesFile);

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
	 * buildNumber must parse as an int. For example, "6130" is above 6120 and uses
	 * FileUtil.sameFile, while "6110" compares lengths first and then checksums of the raw files.
	 */
	private boolean _safeSameFile(TFile file1, TFile file2) throws Exception {
		int buildNum = Integer.parseInt(buildNumber);

		if (buildNum > 6120) {
			return FileUtil.sameFile(file1, file2);
		}

		// Older builds compare by length and checksum of the raw files

		if (file1.length() != file2.length()) {
			return false;
		}

		byte[] checksum1 =
			FileUtil.getChecksum(file1.toNonArchiveFile());

		byte[] checksum2 =
			FileUtil.getChecksum(file2.toNonArchiveFile());

		return Arrays.equals(checksum1, checksum2);
	}

	/**
	 * Starting from TArchiveDetector.NULL, only the listed extensions are opened as archives: zip
	 * and lpkg with ZipDriver, and ear, war and jar with JarDriver.
	 */
	private void _setLPKGArchiveDetection() {
		TConfig.current().setArchiveDetector(
			new TArchiveDetector(
				TArchiveDetector.NULL,
				new Object[][] {
					{ "zip|lpkg", new ZipDriver() },
					{ "ear|war|jar", new JarDriver() },
				}
			)
		);

		_log.debug("Archive detection is set for the following " +
			"extensions: " + TConfig.current().
				getArchiveDetector().getExtensions());
	}

	/**
	 * The first call for a manifest copies it into the backup zip under WAR_PATH plus its path
	 * relative to the WAR; later calls find that copy and keep it. The attributes are then merged
	 * into the main section and the manifest is rewritten.
	 */
	private void _setManifestAttributes(
			Map<String, String> attributes, String manifestPath)
			throws Exception {

		StringBuilder sb = new StringBuilder();

		TFile backupArchiveFile = new PTFile(
				Configuration.getWarPath() + "/" +
				BACKUP_ARCHIVE_PATH).getFile();

		sb.append(backupArchiveFile.getAbsolutePath());
		sb.append("/");
		sb.append("WAR_PATH");
		sb.append("/");
		// manifestPath must begin with the WAR path plus one separator character. For example,
		// "<war>/WEB-INF/lib/x.jar/META-INF/MANIFEST.MF" is backed up as
		// ".../WAR_PATH/WEB-INF/lib/x.jar/META-INF/MANIFEST.MF".
		sb.append(
			manifestPath.substring(Configuration.getWarPath().length() + 1));

		TFile backupFile = new PTFile(sb.toString()).getFile();

		if(!backupFile.exists()) {
			TFile manifestFile = new PTFile(manifestPath).getFile();

			FileUtil.copy(manifestFile, backupFile);
		}

		TFileInputStream fis = null;
		TFileOutputStream fos = null;

		try {
			fis = new TFileInputStream(new PTFile(manifestPath).getFile());

			Manifest mf = new Manifest(fis);

			fis.close();

			for (String attribute : attributes.keySet()) {
				mf.getMainAttributes().putValue(
						attribute, attributes.get(attribute));
			}

			fos = new TFileOutputStream(new PTFile(manifestPath).getFile());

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
	 * liferay.home is required. The base path must be filled in first, because every other default
	 * here is built from getOSGiBasePath; for example, the core folder becomes "<home>osgi/core/".
	 */
	private void _setupDefaultModuleDirectories()
		throws ConfigurationException {

		if (Configuration.getLiferayHomePath() == null) {
			throw new ConfigurationException(
				"liferay.home property is not set in the configuration file");
		}

		if (Configuration.getOSGiBasePath() == null) {
			Configuration.setProperty(
				"module.framework.base.path",
				Configuration.getLiferayHomePath() + "osgi/");
		}

		if (Configuration.getOSGiCorePath() == null) {
			Configuration.setProperty(
				"module.framework.core.path",
				Configuration.getOSGiBasePath() + "core/");
		}

		if (Configuration.getOSGiModulesPath() == null) {
			Configuration.setProperty(
				"module.framework.modules.path",
				Configuration.getOSGiBasePath() + "modules/");
		}

		if (Configuration.getOSGiStaticPath() == null) {
			Configuration.setProperty(
				"module.framework.static.path",
				Configuration.getOSGiBasePath() + "static/");
		}

		if (Configuration.getOSGiPortalPath() == null) {
			Configuration.setProperty(
				"module.framework.portal.path",
				Configuration.getOSGiBasePath() + "portal/");
		}

		if (Configuration.getOSGiMarketplacePath() == null) {
			Configuration.setProperty(
				"module.framework.marketplace.path",
				Configuration.getOSGiBasePath() + "marketplace/");
		}
	}

	/**
	 * Returns true when both files exist and differ. The plugin copy is compared with the portal's
	 * WEB-INF/lib jar, but the copy itself is taken from portalFile. A dry run reports the
	 * difference without copying.
	 */
	private boolean _updatePluginFile(
			Plugin plugin, PluginDependency pluginDependency, boolean dryRun)
		throws Exception {

		TFile pluginFile = plugin.getFile(pluginDependency.getPluginPath());

		if (pluginFile.exists()) {
			TFile portalFile = new PTFile(_portalPathTranslator.patcherToPortal(
				pluginDependency.getPortalPath())).getFile();

			if (portalFile.exists()) {
				if (!_safeSameFile(
					pluginFile, _getPortalDependencyJar(portalFile))) {

					if (!dryRun) {
						// Both archives are unmounted before the byte-level copy so that no cached
						// TrueVFS state is written over the new file.
						TVFS.umount(portalFile);
						TVFS.umount(pluginFile);

						portalFile.toNonArchiveFile().cp_r(
							pluginFile.toNonArchiveFile());

						_log.debug("Updated " + pluginDependency.getPluginPath() +
							" in the " + plugin.getName());
					}

					return true;
				}
				else {
					_log.debug("Skipping the update of " +
						pluginDependency.getPluginPath() +
						" in the " + plugin.getName() +
						" as it's up-to-date.");
				}
			}
		}

		return false;
	}

	/**
	 * Only the home, core and marketplace folders are checked; the modules, static and portal
	 * folders are not.
	 */
	private void _verifyModuleDirectories() throws ConfigurationException {
		if (!FileUtil.folderExists(Configuration.getLiferayHomePath())) {
			_log.error("The selected directory does not exist: " +
					Configuration.getLiferayHomePath());
			throw new ConfigurationException("The liferay.home property " +
					"in the configuration was not set proprerly.");
		}

		if (!FileUtil.folderExists(Configuration.getOSGiCorePath())) {
			_log.error("The selected directory does not exist: " +
					Configuration.getOSGiCorePath());
			throw new ConfigurationException("The " +
					"module.framework.core.path" + " property" +
					" in the configuration was not set proprerly.");
		}

		if (!FileUtil.folderExists(Configuration.getOSGiMarketplacePath())) {
			_log.error("The selected directory does not exist: " +
					Configuration.getOSGiMarketplacePath());
			throw new ConfigurationException("The " +
					"module.framework.marketplace.path" +
					" property" +
					" in the configuration was not set proprerly.");
		}
	}

	/**
	 * Each listed core, module and portal library file must exist under its configured folder; the
	 * first missing one raises a ConfigurationException.
	 */
	private void _verifyModulePaths() throws ConfigurationException {
		try{
			for (String file : AutoDiscoveryAction.OSGI_CORE_FILES) {
				TFile f = new PTFile(Configuration.getOSGiBasePath() +
						"/core/" + file).getFile();

				if (!f.exists()) {
					throw new ConfigurationException("Couldn't find the " +
						file + ". Please check the " +
						"configuration or run auto-discovery again.");
				}
			}

			for (String file : AutoDiscoveryAction.OSGI_MODULES_FILES) {
				TFile f = new PTFile(Configuration.getOSGiModulesPath() +
					"/" + file).getFile();

				if (!f.exists()) {
					throw new ConfigurationException("Couldn't find the " +
						file + ". Please check the " +
						"configuration or run auto-discovery again.");
				}
			}

			for (String file : AutoDiscoveryAction.OSGI_PORTAL_LIB_FILES) {
				TFile f = new PTFile(Configuration.getOSGiPortalPath() + 
					"/" + file).getFile();

				if (!f.exists()) {
					throw new ConfigurationException("Couldn't find the " +
						file + ". Please check the " +
						"configuration or run auto-discovery again.");
				}
			}
		}
		catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * The same properties go to both the impl-side and the kernel-side files, so the two always
	 * match after a write.
	 */
	private void _writePatcherProperties(Properties props)
		throws IOException {

		_writePatcherProperties(props, _getPatcherPropertiesFile());

		_writePatcherProperties(props, _getPatcherPropertiesFileKernel());
	}

	private void _writePatcherProperties(Properties props, TFile file)
		throws IOException {

		TFileOutputStream fos = null;

		try {
			fos = new TFileOutputStream(file);

			props.store(fos, "");
		}
		finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	private static Logger _log =  
		Logger.getLogger(BinaryProduct.class);

	/**
	 * Static, so every BinaryProduct shares one portal translator.
	 */
	private static PathTranslator _portalPathTranslator = 
		new BinaryPathTranslator();

	/**
	 * One-shot switch: validateDeployment clears it, which limits deployment validation to one run
	 * per instance.
	 */
	private boolean _deploymentValidationRequired = true;
	private String _jdkVersion;
	/**
	 * Manifest entries of portal-impl.jar, loaded once in the constructor; the fixed-issue and
	 * installed-patch getters read this map and not the jar.
	 */
	private Map<String, String> _manifest;
	private Plugin[] _plugins;
	private String _tunnelWebPath;
	/**
	 * Set after the first lookup so that a null _tunnelWebPath means "not found" rather than "not
	 * yet checked".
	 */
	private boolean _tunnelWebTested;
	private String _version;


}
