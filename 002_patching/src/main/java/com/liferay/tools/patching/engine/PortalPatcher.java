/*
 * Manages the binary patching of a portal web application and of the plugins deployed beside it.
 * The constructor reads the patch level, version and patch attributes from the portal-impl.jar
 * manifest. For newer patch levels it also sets the global TrueVFS archive detector and fills in
 * default OSGi framework paths. installPatchesWithOptions groups fix packs by plugin and writes
 * each group's files, backups, manifests and patcher properties. On failure it reverts everything
 * through cleanUpPatchBackups and may reinstall the stored patch-level backup. Discovered plugins,
 * the installed patch list and the tunnel-web lookup are each computed once and cached on the
 * instance.
 */
package com.liferay.tools.patching.engine;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.FixPack;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.PatchException;
import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.comparator.ModuleInfoComparator;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.config.PatchingException;
import com.liferay.tools.patching.constants.CliConstants;
import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.file.PatchEntry;
import com.liferay.tools.patching.file.PatchResolver;
import com.liferay.tools.patching.file.PluginDependencies;
import com.liferay.tools.patching.file.ProgressPrinter;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.util.PluginUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.validation.PlatformIndexValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Manifest;

import lombok.SneakyThrows;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TConfig;
import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;
import net.java.truevfs.access.TFileOutputStream;
import net.java.truevfs.access.TVFS;
import net.java.truevfs.comp.zipdriver.JarDriver;
import net.java.truevfs.comp.zipdriver.ZipDriver;

import org.apache.log4j.Logger;

/**
 * PortalPatcher can manage all changes (patching, extracting, getting patch
 * level, etc...) in the portal web directory.
 */
public class PortalPatcher extends AbstractPatcher {
    private static Logger logger = Logger.getLogger(PortalPatcher.class);
    /**
     * Shared path resolver for files of the portal war itself. Plugin groups use a PluginSource
     * rooted at the plugin's path instead. hasTunnelWeb pushes its result into PatchPathResolver
     * through a static setter, so that lookup affects this shared strategy too.
     */
    private static PathResolver defaultStrategy = new PatchPathResolver();
    private String portalVersion;
    /**
     * Main attributes of the portal-impl.jar manifest. They are assigned only in the constructor,
     * so later manifest rewrites in this class do not change what getFixedIssues and
     * getInstalledPatches read here.
     */
    private Map manifestAttributes;
    /**
     * Cleared the first time platform index validation starts. Validation therefore runs at most
     * once per instance, even across several plugin groups or repeated install calls.
     */
    private boolean validationPending = true;
    /**
     * setJdkVersion only ever stores "jdk5" here. Otherwise the field stays null, and
     * getSourceType falls back to its default.
     */
    private String jdkVersion;
    /**
     * Filled by the first discoverPlugins call and returned unchanged afterwards, including when
     * it is an empty array.
     */
    private ModuleInfo[] plugins;
    private String tunnelWebPath;
    /**
     * Kept apart from tunnelWebPath so that a null result (no tunnel-web found) is also remembered
     * and the directory checks are not repeated.
     */
    private boolean tunnelWebResolved;

    public PortalPatcher() {
        // Archive detection stays enabled by default. Callers that need to leave the global
        // TConfig untouched pass false.
        this(true);
    }

    @SneakyThrows
    public PortalPatcher(boolean archiveDetection) {
        try {
            TFile portalManifestFile = null;

            // The path runs through portal-impl.jar, so TFile reads the manifest as an entry
            // inside that archive rather than as a plain file.
            if (!(portalManifestFile = new TFile(PatchingConfig.getWarPath() + "/WEB-INF/lib/portal-impl.jar/META-INF/MANIFEST.MF"))
                    .exists()) {
                throw new PatchingException(
                    "Couldn't find the portal-impl.jar. Please check the configuration or run auto-discovery again.");
            }

            TFile portalServiceFile = new PTFile(PatchingConfig.getGlobalLibPath() +
                    "/portal-service.jar").getFile();

            TFile portalKernelFile = new PTFile(PatchingConfig.getGlobalLibPath() +
                    "/portal-kernel.jar").getFile();

            // Either global library is enough. The error is raised only when both
            // portal-service.jar and portal-kernel.jar are missing.
            if (!portalServiceFile.exists() && !portalKernelFile.exists()) {
                throw new PatchingException(
                    "Couldn't find either portal-service.jar or portal-kernel.jar. Please check the configuration or run auto-discovery again.");
            }

            manifestAttributes = FileUtil.readManifestMap(portalManifestFile);

            // The parent build number wins when present. When it is null or empty, the plain build
            // number is used. If both are missing, construction fails with "Unknown product
            // version".
            String patchLevel = (String)manifestAttributes.get(
                    "Liferay-Portal-Parent-Build-Number");

            if (StringUtil.isNull(patchLevel)) {
                patchLevel = (String)manifestAttributes.get(
                        "Liferay-Portal-Build-Number");
            }

            portalVersion = (String)manifestAttributes.get(
                    "Liferay-Portal-Version");

            if (StringUtil.isNull(patchLevel)) {
                throw new PatchingException("Unknown product version.");
            }

            this.patchLevel = patchLevel;

            // Replaces the detector of TConfig.current(). Built on TArchiveDetector.NULL, it
            // recognizes only zip and lpkg, via ZipDriver, and ear, war and jar, via JarDriver.
            // Every TFile created afterwards in the current config follows this mapping.
            if (archiveDetection && isNewPatchLevel()) {
                    TConfig.current()
                        .setArchiveDetector(new TArchiveDetector(
                        TArchiveDetector.NULL,
                        new Object[][] {
                            {
                                "zip|lpkg", new ZipDriver()
                            },
                            {
                                "ear|war|jar", new JarDriver()
                            }
                        }));
                logger.debug(
                    new StringBuilder(
                        "Archive detection is set for the following extensions: ").append(TConfig
                            .current().getArchiveDetector().getExtensions())
                        .toString());

                // liferay.home is required here because every framework default below is derived
                // from it.
                if (PatchingConfig.getLiferayHome() == null) {
                    throw new PatchingException(
                        "liferay.home property is not set in the configuration file");
                }

                // Defaults are plain string concatenations with no separator added. For example,
                // liferay.home "/opt/lr/" gives base "/opt/lr/osgi/", core "/opt/lr/osgi/core/"
                // and marketplace "/opt/lr/osgi/marketplace/". A configured value is left as set.
                if (PatchingConfig.getFrameworkBasePath() == null) {
                    PatchingConfig.setProperty("module.framework.base.path",
                        PatchingConfig.getLiferayHome() + "osgi/");
                }

                if (PatchingConfig.getFrameworkCorePath() == null) {
                    PatchingConfig.setProperty("module.framework.core.path",
                        PatchingConfig.getFrameworkBasePath() +
                        "core/");
                }

                if (PatchingConfig.getFrameworkModulesPath() == null) {
                    PatchingConfig.setProperty("module.framework.modules.path",
                        PatchingConfig.getFrameworkBasePath() +
                        "modules/");
                }

                if (PatchingConfig.getFrameworkStaticPath() == null) {
                    PatchingConfig.setProperty("module.framework.static.path",
                        PatchingConfig.getFrameworkBasePath() +
                        "static/");
                }

                if (PatchingConfig.getFrameworkPortalPath() == null) {
                    PatchingConfig.setProperty("module.framework.portal.path",
                        PatchingConfig.getFrameworkBasePath() +
                        "portal/");
                }

                if (PatchingConfig.getFrameworkMarketplacePath() == null) {
                    PatchingConfig.setProperty("module.framework.marketplace.path",
                        PatchingConfig.getFrameworkBasePath() +
                        "marketplace/");
                }

                // Only liferay.home, the core path and the marketplace path are checked for
                // existence. The modules, static and portal paths are defaulted but not verified
                // here.
                if (!FileUtil.isDirectoryPath(PatchingConfig.getLiferayHome())) {
                    logger.error(
                        new StringBuilder("The selected directory does not exist: ").append(PatchingConfig
                                .getLiferayHome()).toString());
                    throw new PatchingException(
                        "The liferay.home property in the configuration was not set proprerly.");
                }

                if (!FileUtil.isDirectoryPath(
                            PatchingConfig.getFrameworkCorePath())) {
                    logger.error(
                        new StringBuilder("The selected directory does not exist: ").append(PatchingConfig
                                .getFrameworkCorePath()).toString());
                    throw new PatchingException(
                        "The module.framework.core.path property in the configuration was not set proprerly.");
                }

                if (!FileUtil.isDirectoryPath(PatchingConfig
                            .getFrameworkMarketplacePath())) {
                    logger.error(
                        new StringBuilder("The selected directory does not exist: ").append(PatchingConfig
                                .getFrameworkMarketplacePath()).toString());
                    throw new PatchingException(
                        "The module.framework.marketplace.path property in the configuration was not set proprerly.");
                }
            }
        } catch (Exception exception) {
            throw new PatchingException(exception);
        }
    }

    /**
     * Gets the file path of its mirrored backup location.
     *
     * @param backupId the backup id, or null for the main backup
     * @param fixedFile the file path inside the backup archive
     * @return A file path to the mirrored backup location.
     */
    @Override
    public String getBackupFilePath(String backupId, String fixedFile) {
        String archiveMarker = ".zip/";

        StringBuffer sb = new StringBuffer(9);

        sb = sb.append(PatchingConfig.getWarPath());

        sb.append("/");
        sb.append("WEB-INF/");
        sb.append("/");
        sb.append("patching-backup");

        // A null or empty backupId selects the main archive "patching-backup.zip". Any other id
        // yields "patching-backup-<id>.zip".
        if (!StringUtil.isNull(backupId)) {
            sb.append("-");
            sb.append(backupId);
        }

        // The ".zip/" marker makes TrueVFS treat the rest of the path as an entry inside the
        // backup archive. For example, war path "/srv/ROOT", backup id "deps" and file "a.xml" give
        // "/srv/ROOT/WEB-INF//patching-backup-deps.zip/a.xml".
        sb.append(archiveMarker);

        sb.append(fixedFile);

        return sb.toString();
    }

    /**
     * Returns the patch level read from the portal manifest.
     *
     * @return Patch level of the portal.
     */
    @Override
    public String getBuildNumber() {
        return patchLevel;
    }

    /**
     * Compares each discovered plugin's custom JSPs and ext changes against the keys of a map
     * built by buildPatchFileMap. Each match becomes a Collision carrying the patch that owns the
     * entry. The result is an empty array when nothing overlaps or no plugins are found.
     */
    public Collision[] findCollisions(Map fileMap) {
        List collisions = new ArrayList();

        ModuleInfo[] plugins = discoverPlugins();

        for (int z = 0, zlen = plugins.length; z < zlen; z++) {
            ModuleInfo plugin = plugins[z];

            String[] warfiles = plugin.getCustomJsps();

            for (int x = 0, xlen = warfiles.length; x < xlen; x++) {
                String warfile = warfiles[x];

                String key = new StringBuilder("WAR_PATH/").append(warfile).toString();

                // War files are looked up under a "WAR_PATH/" key and reported with kind 0.
                // Library files use PluginUtil.translateExtPath and kind 1. A plugin yields one collision
                // per shared file.
                if (fileMap.containsKey(key)) {
                    PatchEntry entry = (PatchEntry)fileMap.get(key);

                    Collision collision = new Collision(warfile,
                            entry.getPatch(), plugin,
                            com.liferay.tools.patching.Collision.TYPE_HOOK);

                    collisions.add(collision);
                }
            }

            String[] libfiles = plugin.getExtChanges();

            for (int x = 0, xlen = libfiles.length; x < xlen; x++) {
                String libfile = libfiles[x];

                // PluginUtil.translateExtPath maps the ext file path into the key form used by
                // fileMap, so the lookup matches entries produced for the same target file.
                String key = PluginUtil.translateExtPath(libfile);

                if (fileMap.containsKey(key)) {
                    PatchEntry entry = (PatchEntry)fileMap.get(key);

                    Collision collision = new Collision(libfile,
                            entry.getPatch(), plugin,
                            com.liferay.tools.patching.Collision.TYPE_EXT);

                    collisions.add(collision);
                }
            }
        }

        return (Collision[])collisions.toArray(new Collision[collisions.
                size()]);
    }

    /**
     * Gets the list of fixed issues from the portal manifest.
     *
     * @return List of fixed issues
     */
    @Override
    public String[] getFixedIssues() {
        // A null or empty attribute yields an empty array. Otherwise the value is split on commas
        // without trimming: "a,b" gives ["a","b"], while "a, b" keeps the leading space in " b".
        String fixedIssues = (String)manifestAttributes.get(
                "Liferay-Portal-Fixed-Issues");

        if (StringUtil.isNull(fixedIssues)) {
            return new String[0];
        } else {
            return fixedIssues.split(",");
        }
    }

    /**
     * Covers only the portal war with the default strategy. Plugin targets are not included,
     * unlike the per-plugin maps built during installation.
     */
    @SneakyThrows
    public Map createPatchMap(FixPack[] patches) {
        String targetFolder = PatchingConfig.getWarPath();

        return buildPatchFileMap(targetFolder, patches, defaultStrategy);
    }

    /**
     * Used as the path prefix in updatePatcherManifests. New patch levels always report
     * "binaries". Older ones report "jdk5" only when setJdkVersion forced it.
     */
    @Override
    public String getSourceType() {
        if (isNewPatchLevel()) {
            return "binaries";
        }

        if (jdkVersion == null) {
            // default when no JDK version was forced
            return "jdk6";
        }

        return jdkVersion;
    }

    /**
     * Finds the installed patches of the portal and of all the deployable
     * components (plugins).
     *
     * @return A list of patches installed on the portal and its plugins.
     */
    @Override
    public String[] getInstalledPatches() {
        // The inherited installedPatches cache is never reset in this class, so later installs do
        // not change what this returns on the same instance.
        if (installedPatches != null) {
            return installedPatches;
        }

        // The TreeSet sorts and deduplicates the union of patch names. For example, a portal
        // manifest value "b a" and a plugin file listing "a c" give ["a","b","c"].
        SortedSet aggregatedList = new TreeSet();

        String patches = (String)manifestAttributes.get(
                "Liferay-Portal-Installed-Patches");

        if (!StringUtil.isNull(patches)) {
            aggregatedList.addAll(Arrays.asList(patches.split(" ")));
        }

        // Detect the plugin patches
        ModuleInfo[] plugins = discoverPlugins();

        for (ModuleInfo plugin : plugins) {
            // Each plugin's own installed patch list is read from its WEB-INF directory. This is
            // where writeInstalledPatches stores it for non-portal groups during installation.
            String patchDir = plugin.getPath() + "/WEB-INF/";

            aggregatedList.addAll(Arrays.asList(readInstalledPatches(patchDir)));
        }

        installedPatches = (String[])aggregatedList.toArray(new String[aggregatedList
                    .size()]);

        return installedPatches;
    }

    @Override
    public String getHistoryFilePath() {
        return PatchingConfig.getWarPath() + "/WEB-INF/patching-history.txt";
    }

    @Override
    public String getPatchLevelBackupPath(String buildNumber) {
        // With an empty or null build number the path names the zip itself. A value x appends
        // "/x", addressing an entry inside patch-level-backup.zip.
        StringBuffer backupPath = new StringBuffer(4);

        backupPath.append(PatchingConfig.getWarPath());
        backupPath.append("/WEB-INF/patch-level-backup.zip");

        if (!StringUtil.isNull(buildNumber)) {
            backupPath.append("/");
            backupPath.append(buildNumber);
        }

        return backupPath.toString();
    }

    @Override
    public String getType() {
        return "binary";
    }

    @Override
    public String getPortalVersion() {
        return portalVersion;
    }

    /**
     * Installs an array of {@link FixPack} for the current product without
     * extra options.
     */
    @Override
    public void installPatches(FixPack[] patches) {
        // An empty Command carries no keywords, so "-validation=off" is not set. Validation then
        // depends only on the configuration and the patch level.
        installPatchesWithOptions(patches, new Command(new String[0]));
    }

    @SneakyThrows
    public void installPatchesWithOptions(FixPack[] patches,
        Command options) {
        try {
            // The paths collected from all patches, not just one group, are registered as
            // full-file replacements before any group's PTFiles are built below.
            PTFile.setFullFileReplacements(PatchResolver.collectPaths(patches, true));

            // The key "portal" stands for the war itself. Every other key is a plugin module id,
            // and each group is installed, recorded and validated separately.
            Map groupedPatches = PatchResolver.groupByPlugin(patches,
                    discoverPlugins());

            for (Iterator it = groupedPatches.keySet().iterator(); it.hasNext();) {
                String pluginName = (String)it.next();

                String targetFolder = PatchingConfig.getWarPath();

                SortedSet pluginPatchesSet = (SortedSet)groupedPatches.get(pluginName);
                FixPack[] pluginPatches = (FixPack[])pluginPatchesSet.toArray(new FixPack[pluginPatchesSet
                            .size()]);

                // A null group key is treated as a plugin and then skipped, because no discovered
                // plugin matches it.
                boolean isMainPatch = pluginName != null &&
                    pluginName.equals("portal");

                PathResolver strategy = defaultStrategy;

                // Groups whose id matches no discovered plugin are skipped without a message.
                // Their files, backups and installed-patch records are not written.
                if (!isMainPatch) {
                    ModuleInfo plugin = (ModuleInfo)PluginUtil.getPluginById(pluginName,
                            discoverPlugins());

                    if (plugin != null) {
                        targetFolder = plugin.getPath();
                        strategy = new PluginSource(targetFolder);
                    } else {
                        continue;
                    }
                }

                Map fileMap = buildPatchFileMap(targetFolder, pluginPatches,
                        strategy);

                PluginDependency[] files = PatchResolver.collectUniqueFiles(pluginPatches);

                // The progress total is twice the file count, with two passes over fileMap
                // following: installFiles and overrideFiles.
                ProgressPrinter.start("Installing patches: ",
                    (fileMap.size() << 1));
                installFiles(pluginPatches, targetFolder, fileMap, null);

                overrideFiles(targetFolder, fileMap);

                if (syncPending) {
                    ProgressPrinter.finish();
                }

                // Only older patch levels keep per-library checksums in the jar manifests. Newer
                // ones skip this step.
                if (!isNewPatchLevel()) {
                    updatePatcherManifests(files, pluginPatches);
                }

                // if there are any collisions, print a warning message
                Collision[] collisions = findCollisions(fileMap);

                if (collisions.length > 0) {
                    logger.warn(
                        "WARNING: Plugins and patches are modifying the same files. Please run " +
                        "\"patching-tool list-collisions\" to review the possible collisions.");
                }

                ProgressPrinter.flushMessages();

                writeFileSet(PatchResolver.collectNewFileNames(fileMap), null,
                    "new_files.list");

                // The dependency list is serialized in memory and stored as
                // plugin_dependencies.xml in the "deps" backup, that is patching-backup-deps.zip
                // next to the main backup.
                ByteArrayOutputStream dependencyBuffer = new ByteArrayOutputStream();
                PluginDependencies.writeDependencies(files, dependencyBuffer);

                writeBackup("deps",
                    "plugin_dependencies.xml",
                    dependencyBuffer.toByteArray());

                // Unmounting commits the pending TrueVFS archive writes to disk, so the validation
                // below and any later group see the written files.
                TVFS.umount();

                try {
                    // Validation needs all four conditions. validationPending is cleared before
                    // validating, so a failure here is never retried for later groups.
                    if (!options.isSetKeyword("-validation=off") &&
                            PatchingConfig.isTargetPlatformIndexerEnabled() &&
                            isNewPatchLevel() && validationPending) {
                        validationPending = false;

                        PlatformIndexValidator validator = new PlatformIndexValidator();

                        try {
                            validator.validate();
                        } catch (Exception e) {
                            // A PatchingException from the validator is only logged, and
                            // installation continues. Any other exception is rethrown and, via the
                            // outer catch, triggers the rollback.
                            if (!(e instanceof PatchingException)) {
                                throw e;
                            }

                            logger.error(e);
                        }

                        // An invalid deployment is reported as a warning only. It does not stop
                        // the install.
                        if (!validator.isValid()) {
                            logger.warn("Deployment validation failed, but ignored!");
                            logger.info(
                                "Please review the logs for more information.");
                        }
                    }
                } catch (PatchException e) {
                    logger.error("Deployment was unsuccessful.");
                    throw e;
                }

                // For the portal group on older patch levels, the manifest's fixed-issues
                // attribute is rewritten comma-separated and its installed-patches attribute
                // space-separated. Patcher properties are stored for every patch level. Plugin
                // groups instead get a patch list in their own WEB-INF.
                if (isMainPatch) {
                    if (!isNewPatchLevel()) {
                        String installedPatchesString = StringUtil.merge(pluginPatches,
                                " ");

                        String[] bugsAndFeatures = PatchResolver.collectFixedIssues(pluginPatches);

                        String fixedIssuesString = StringUtil.merge(bugsAndFeatures,
                                ",");

                        Map portalUpdates = new HashMap();

                        portalUpdates.put("Liferay-Portal-Fixed-Issues",
                            fixedIssuesString);
                        portalUpdates.put("Liferay-Portal-Installed-Patches",
                            installedPatchesString);

                        updateManifest(portalUpdates,
                            CliConstants.portalManifestPath);
                    }

                    Properties metaProperties = buildInstallProperties(pluginPatches,
                            PatchResolver.collectFixedIssues(pluginPatches));

                    storePatcherProperties(metaProperties);
                } else {
                    writeInstalledPatches(targetFolder + "/WEB-INF/",
                        pluginPatches);
                }
            }
        } catch (Exception e) {
            // Rollback first unmounts to flush the partial writes, then reverts the war and every
            // plugin from their backups. It unmounts again so the reverted files are committed
            // before any restore.
            logger.error("Problem occurred during installation. Rolling back...");

            logger.debug(e);

            TVFS.umount();

            cleanUpPatchBackups();

            TVFS.umount();

            // Only a PatchException triggers restoring the previous patch level. Every other
            // failure just reverts to the unpatched state and is rethrown.
            if (e instanceof PatchException) {
                TFile backupLocation = new TFile(getPatchLevelBackupPath(
                            ""));

                if (backupLocation.exists()) {
                    logger.warn("Restoring the previous patch level...");

                    String backupZipFolderPath = getPatchLevelBackupPath("");

                    FixPack[] patchLevelBackupPatches = PatchResolver.loadPatchDirectory(backupZipFolderPath +
                            "/", this);

                    patchLevelBackupPatches = PatchResolver.validatePatches(patchLevelBackupPatches);

                    if (patchLevelBackupPatches.length > 0) {
                        String patchNames = StringUtil.merge(patchLevelBackupPatches,
                                ", ");
                        logger.info(
                            new StringBuilder(
                                "Patch level backup contains the following patches: ").append(patchNames)
                                .toString());
                    }

                    // The restore reenters installPatches, and therefore this method, with the
                    // patches loaded and validated from patch-level-backup.zip. The history file
                    // is then rewritten for them. The original exception is still rethrown
                    // afterwards.
                    PatchResolver.installPatches(patchLevelBackupPatches);
                    installPatches(patchLevelBackupPatches);

                    PatchResolver.writePatchLevel(patchLevelBackupPatches,
                        getHistoryFilePath());
                } else {
                    logger.debug(
                        "There is no patch backup to be restored.");
                }
            }

            throw e;
        } finally {
            TVFS.umount();
        }
    }

    /**
     * Writes a combined checksum of the patched files of each library into
     * the manifests of the library in the war and in WEB-INF/lib.
     */
    @SneakyThrows
    private void updatePatcherManifests(PluginDependency[] files, FixPack[] patches) {
        Map fileChecksums = new HashMap();
        List libraryPaths = new ArrayList();

        for (int i = 0; i < files.length; i++) {
            libraryPaths.add(getSourceType() + "/" + files[i].getPortalPath());

            // Relies on libraryPaths.get(i) having just been added for files[i], so both lists
            // share the same index.
            fileChecksums.putAll(PatchResolver.getPropertiesWithPrefix(patches,
                    (String)libraryPaths.get(i)));
        }

        Map libraryChecksums = new HashMap();

        for (Iterator it = libraryPaths.iterator(); it.hasNext();) {
            String libraryPath = (String)it.next();

            StringBuilder sb = new StringBuilder();

            for (Iterator entries = fileChecksums.entrySet().iterator(); entries.hasNext();) {
                Map.Entry entry = (Map.Entry)entries.next();

                if (((String)entry.getKey()).startsWith(libraryPath)) {
                    sb.append((String)entry.getValue());
                }
            }

            String combinedChecksums = sb.toString();

            // A library with no matching checksum properties gets no entry, so its manifests are
            // left untouched.
            if (!StringUtil.isNull(combinedChecksums)) {
                libraryChecksums.put(libraryPath,
                    StringUtil.getHash(combinedChecksums, "MD5"));
            }
        }

        for (Iterator it = libraryChecksums.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();

            Map manifestUpdates = new HashMap();

            manifestUpdates.put("Checksum", entry.getValue());

            // Strips the source type and "/WAR_PATH" from the key. For example, key
            // "jdk6/WAR_PATH/html/x.jar" has prefix length 13, leaving "/html/x.jar". The war
            // manifest then becomes war path + "/html/x.jar/META-INF/MANIFEST.MF".
            int prefixLength = (getSourceType() + "/WAR_PATH").length();

            String warManifestPath = StringUtil.pathNormalizeToUnix(PatchingConfig.getWarPath() +
                    ((String)entry.getKey()).substring(prefixLength) +
                    "/META-INF/MANIFEST.MF");

            // Only the file name is kept for the WEB-INF/lib copy. In the example, "/x.jar" gives
            // war path + "/WEB-INF/lib/x.jar/META-INF/MANIFEST.MF".
            int lastIndexOf = ((String)entry.getKey()).lastIndexOf("/");

            String libManifestPath = StringUtil.pathNormalizeToUnix(PatchingConfig.getWarPath() +
                    "/WEB-INF/lib" + ((String)entry.getKey()).substring(lastIndexOf) +
                    "/META-INF/MANIFEST.MF");

            updateManifest(manifestUpdates, warManifestPath);
            updateManifest(manifestUpdates, libManifestPath);
        }
    }

    /**
     * Writes the bytes as an entry of the backup archive chosen by getBackupFilePath. For example,
     * "deps" and "plugin_dependencies.xml" give patching-backup-deps.zip/plugin_dependencies.xml.
     * The archive itself is updated when TrueVFS unmounts.
     */
    private void writeBackup(String folderName, String fileName,
        byte[] content) throws IOException {
        TFile backupFile = new PTFile(getBackupFilePath(folderName,
                    fileName)).getFile();

        TFileOutputStream out = null;

        try {
            out = new TFileOutputStream(backupFile);

            out.write(content);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Resolved once per instance, and only patch levels starting with "60" are searched. A
     * configured tunnel.web.path is used only if it is a directory. If it is set but missing, auto
     * detection is not attempted. The result, possibly null, is also pushed to PatchPathResolver.
     */
    @Override
    public boolean hasTunnelWeb() {
        if (!tunnelWebResolved) {
            String tunnelWebPathFound = null;

            if (patchLevel.startsWith("60")) {
                String configured = PatchingConfig.getProperty("tunnel.web.path");

                if ((configured != null) && !configured.equals("")) {
                    if (FileUtil.isDirectoryPath(configured)) {
                        tunnelWebPathFound = configured;
                    } else {
                        logger.debug(
                            "The tunnel.web.path property in the configuration was not set proprerly.");
                        logger.debug(
                            new StringBuilder("Couldn't find this folder: ").append(configured)
                                .toString());
                    }
                } else {
                    // Auto detection looks beside the war. For war path "/srv/webapps/ROOT" it
                    // tries "/srv/webapps/ROOT/../tunnel-web/" first, then "tunnel-web.war/".
                    String detectedFolderCase1 = PatchingConfig.getWarPath() +
                        "/../tunnel-web/";

                    String detectedFolderCase2 = PatchingConfig.getWarPath() +
                        "/../tunnel-web.war/";

                    if (FileUtil.isDirectoryPath(detectedFolderCase1)) {
                        tunnelWebPathFound = detectedFolderCase1;
                    } else if (FileUtil.isDirectoryPath(detectedFolderCase2)) {
                        tunnelWebPathFound = detectedFolderCase2;
                    } else {
                        logger.debug(
                            "Auto detection for tunnel-web has failed. Please set the tunnel.web.path property in the configuration.");
                    }
                }
            }

            tunnelWebPath = tunnelWebPathFound;
            tunnelWebResolved = true;

            PatchPathResolver.setTunnelWebPath(tunnelWebPath);
        }

        if (tunnelWebPath == null) {
            return false;
        }

        return true;
    }

    /**
     * Detects the discovery method and calls the appropriate methods that
     * read the possible plugin locations.
     */
    @Override
    public ModuleInfo[] discoverPlugins() {
        // Plugins are kept in a TreeSet ordered by ModuleInfoComparator. An empty or missing
        // method means auto discovery, and "both" runs auto then manual. Matching is case
        // sensitive. An unknown method is logged, and an empty array is cached and returned.
        if (plugins != null) {
            return plugins;
        }

        SortedSet discoveredPlugins = new TreeSet(new ModuleInfoComparator());

        String discoveryMethod = PatchingConfig.getProperty(
                "plugin.discovery.method");

        if (StringUtil.isNull(discoveryMethod) ||
                discoveryMethod.equals("auto-discovery")) {
            discoverAutoPlugins(discoveredPlugins);
        } else if (discoveryMethod.equals("manual")) {
            discoverManualPlugins(discoveredPlugins);
        } else if (discoveryMethod.equals("both")) {
            discoverAutoPlugins(discoveredPlugins);
            discoverManualPlugins(discoveredPlugins);
        } else {
            logger.error(new StringBuilder("Unknown plugin discovery method: '").append(discoveryMethod)
                    .append("'. Plugins won't be loaded. Please check the plugin.discovery.method")
                    .append(" value in the configuration.").toString());
        }

        // The array is cached in the field and returned on later calls, so configuration changes
        // after the first call are not picked up.
        plugins = new ModuleInfo[discoveredPlugins.size()];
        discoveredPlugins.toArray(plugins);

        StringBuffer buf = new StringBuffer();

        for (ModuleInfo plugin : plugins) {
            buf.append(plugin.getModuleId());
            buf.append(" ");
        }

        logger.debug(
            new StringBuilder("Discovered plugin ids: ").append(buf)
                .toString());

        return plugins;
    }

    @Override
    @SneakyThrows
    public void cleanUpPatchBackups() throws IOException {
        // hasTunnelWeb is called for its side effect of setting PatchPathResolver's tunnel-web
        // path before the war is reverted. The progress total comes from the main backup's size.
        try {
            PTFile.setFullFileReplacements(PatchResolver.loadFullFiles(this));

            hasTunnelWeb();

            int totalFiles = readBackupSize(null);

            ProgressPrinter.start("Cleaning up: ", totalFiles);

            String targetFolder = new TFile(PatchingConfig.getWarPath()).getCanonicalPath();

            String backupLocation = new TFile(PatchingConfig.getWarPath() +
                    "//WEB-INF/patching-backup.zip").getCanonicalPath();

            revertFolder(targetFolder, backupLocation, defaultStrategy);

            ModuleInfo[] plugins = discoverPlugins();

            // Each plugin is reverted from its own patching-backup.zip with a PluginSource. Its
            // installed patch list is then deleted, so getInstalledPatches no longer reports
            // plugin patches after a later rebuild.
            for (ModuleInfo plugin : plugins) {
                PathResolver strategy = new PluginSource(plugin.getPath());

                backupLocation = plugin.getPath() +
                    "//WEB-INF/patching-backup.zip";

                revertFolder(plugin.getPath(), backupLocation, strategy);

                TFile pluginInstalledPatches = new PTFile(plugin.getPath() +
                        "/WEB-INF//patching-installed-patches.txt")
                    .getFile();

                if (pluginInstalledPatches.exists()) {
                    FileUtil.deleteRecursively(pluginInstalledPatches);
                }
            }

            ProgressPrinter.finish();

            // Stored properties are reset with empty patch and issue lists, so "installed.patches"
            // and "fixed.issues" become empty strings.
            Properties metaInfo = buildInstallProperties(new FixPack[0],
                    new String[0]);
            storePatcherProperties(metaInfo);
        } finally {
            TVFS.umount();
        }
    }

    public void setJdkVersion(String jdkVersion) {
        // Only "jdk5" is accepted. Null, empty and "jdk6" are ignored silently, and any other
        // value is ignored with a debug message. A stored "jdk5" is never cleared by later calls.
        if ("jdk5".equals(jdkVersion)) {
            this.jdkVersion = jdkVersion;
        } else {
            if (!StringUtil.isNull(jdkVersion) &&
                    !"jdk6".equals(jdkVersion)) {
                logger.debug(
                    "jdk.version property is obsolete and should only be used to force jdk5 support in old portal versions. Ignoring current setting.");
            }
        }
    }

    /**
     * Refreshes the tool version information in the stored patcher
     * properties files.
     */
    public void saveProperties() {
        // Existing keys such as "installed.patches" are kept. Only the directory and tool version
        // keys are overwritten before both properties files are rewritten.
        Properties buildVersionInfo = loadPatcherProperties();

        populateVersionProperties(buildVersionInfo);

        storePatcherProperties(buildVersionInfo);
    }

    public void autoUpdatePlugins(PluginDependency[] patchedFiles) throws IOException {
        boolean foundInconsistency = false;
        // Defaults to "notify", which checks and reports only, while "true" updates the libraries.
        // Any other value, such as "false", does nothing. In update mode foundInconsistency stays
        // false, so the hint below is never logged.
        String updatePluginsFlag = PatchingConfig.getProperty(
                "auto.update.plugins", "notify");

        boolean notify = false;
        boolean update = false;

        if (updatePluginsFlag.equals("notify")) {
            notify = true;
        } else if (updatePluginsFlag.equals("true")) {
            notify = true;
            update = true;
        }

        if (notify) {
            if (update) {
                logger.info("Updating plugin libraries.");

                updatePluginLibraries(patchedFiles, false);
            } else {
                foundInconsistency = updatePluginLibraries(patchedFiles, true);
            }
        }

        if (foundInconsistency) {
            logger.info(
                "Some of the plugins has an outdated version of the patched libraries. Please run the patching-tool with the update-plugins parameter to update the libraries in the deployed plugins.");
        }
    }

    public boolean updatePluginLibraries(PluginDependency[] files, boolean checkOnly)
        throws IOException {
        // The full-file replacement set is cleared before any PTFile is built, so files here
        // resolve without the replacements registered by an install.
        PTFile.setFullFileReplacements(Collections.emptySet());

        boolean foundInconsistency = false;

        ModuleInfo[] plugins = discoverPlugins();

        for (ModuleInfo plugin : plugins) {
            String[] depJars = plugin.getPluginPackage().getPortalDependencyJars();
            String[] depTlds = plugin.getPluginPackage().getPortalDependencyTlds();
            // binarySearch below requires sorted arrays. The sort happens in place on the arrays
            // returned by getPluginPackage().
            Arrays.sort(depJars);
            Arrays.sort(depTlds);

            for (PluginDependency file : files) {
                // only forced libraries or those known to the plugin
                boolean libraryEligible = false;

                // A file is eligible when marked auto or listed by name in the plugin's dependency
                // jars or TLDs. For example, sorted jars {"a.jar","b.jar"} and name "b.jar" give
                // index 1, so it is eligible.
                if (file.isAuto() ||
                        (Arrays.binarySearch(depJars, file.getName()) >= 0) ||
                        (Arrays.binarySearch(depTlds, file.getName()) >= 0)) {
                    libraryEligible = true;
                }

                if (libraryEligible) {
                    boolean updateNeeded = updatePluginLibrary(file, plugin,
                            checkOnly);

                    if (updateNeeded) {
                        foundInconsistency = true;

                        // In check-only mode the first outdated library ends the scan with true.
                        // In update mode every plugin is processed, and the result tells whether
                        // any copy happened.
                        if (checkOnly) {
                            return true;
                        }
                    }
                }
            }
        }

        return foundInconsistency;
    }

    @SneakyThrows
    private boolean updatePluginLibrary(PluginDependency file, ModuleInfo plugin,
        boolean checkOnly) throws IOException {
        // Returns false when the plugin has no such library or the patched portal copy is missing.
        // Otherwise it returns true whenever the plugin's copy differs, both when only checking
        // and after copying.
        String targetPath = file.getPluginPath();

        TFile pluginLibrary = new PTFile(plugin.getPath() + "/" +
                targetPath).getFile();

        if (!pluginLibrary.exists()) {
            return false;
        }

        TFile patchedLibrary = new PTFile(defaultStrategy.resolve(
                    file.getPortalPath())).getFile();

        if (!patchedLibrary.exists()) {
            return false;
        }

        TFile referenceLibrary = patchedLibrary;

        // For jars the comparison reference is the same-named file in the war's WEB-INF/lib, not
        // the resolved path. For example, a resolved "/x/y/util-java.jar" is compared against war
        // path + "/WEB-INF/lib/util-java.jar".
        if (FileUtil.getFileExtension(patchedLibrary.getName()).equalsIgnoreCase(".jar")) {
            String canonicalPath = StringUtil.pathNormalizeToUnix(patchedLibrary.getCanonicalPath());

            int lastIndexOf = canonicalPath.lastIndexOf("/");

            if (lastIndexOf >= 0) {
                String libPath = StringUtil.pathNormalizeToUnix(PatchingConfig.getWarPath() +
                        "/WEB-INF/lib" + canonicalPath.substring(lastIndexOf));

                referenceLibrary = new PTFile(libPath).getFile();
            }
        }

        boolean outdated;

        // newer builds compare the archives, older ones the size and raw bytes
        if (Integer.parseInt(patchLevel) > 6120) {
            outdated = !FileUtil.isSameContent(pluginLibrary, referenceLibrary);
        } else {
            outdated = (pluginLibrary.length() != referenceLibrary.length()) ||
                !Arrays.equals(FileUtil.readFileBytes(pluginLibrary.toNonArchiveFile()),
                    FileUtil.readFileBytes(referenceLibrary.toNonArchiveFile()));
        }

        if (!outdated) {
            logger.debug(
                new StringBuilder("Skipping the update of ").append(targetPath)
                    .append(" in the ").append(plugin.getName())
                    .append(" as it's up-to-date.").toString());

            return false;
        }

        if (!checkOnly) {
            // Both archives are unmounted so their cached state is released. The copy then goes
            // byte for byte on the plain files from the patched library, not the WEB-INF/lib
            // reference.
            TVFS.umount(patchedLibrary);
            TVFS.umount(pluginLibrary);

            patchedLibrary.toNonArchiveFile().cp_r(pluginLibrary.toNonArchiveFile());

            logger.debug(
                new StringBuilder("Updated ").append(targetPath).append(" in the ")
                    .append(plugin.getName()).toString());
        }

        return true;
    }

    /**
     * Writes the patches folder path and the tool version and display name. Both saveProperties
     * and buildInstallProperties go through here, so the keys stay the same.
     */
    private static void populateVersionProperties(Properties buildVersionInfo) {
        String patchDirectory = PatchingConfig.getPatchesFolderPath();

        buildVersionInfo.setProperty("patch.directory", patchDirectory);
        buildVersionInfo.setProperty("patching.tool.version",
            String.valueOf(PatchResolver.getToolVersion()));
        buildVersionInfo.setProperty("patching.tool.version.display.name",
            String.valueOf(PatchResolver.getToolVersionName()));
    }

    /**
     * Skips excluded paths and module ids starting with "liferay/core-plugins". When two paths
     * share a module id, the one added first stays. Any exception, for instance while building the
     * ModuleInfo, only skips that path, so discovery continues.
     */
    private void addPlugin(SortedSet pluginSet, String pluginPath, String pluginId) {
        try {
            if (!isPluginPathExcluded(pluginPath)) {
                ModuleInfo plugin = new ModuleInfo(this, pluginPath, pluginId);

                boolean moduleIdExcluded = plugin.getModuleId().startsWith(
                        "liferay/core-plugins");

                if (moduleIdExcluded) {
                    logger.debug(
                        plugin.getPath() + " is discarded from plugins as it" +
                        " contains another portal core beside " +
                        PatchingConfig.getWarPath());

                    return;
                }

                ModuleInfo existingPlugin = (ModuleInfo)PluginUtil.getPluginById(plugin.getModuleId(),
                        pluginSet);

                if (existingPlugin != null) {
                    logger.debug(
                        "More plugins are using the same module id, but the patching-tool can only handle one instance of the same plugin. " +
                        "Please edit the configuration to exclude one of the plugins and use profiles.");
                    logger.debug(
                        new StringBuilder("Problematic paths: ").append(existingPlugin.getPath())
                            .append(",").append(plugin.getPath()).toString());
                    logger.debug(plugin.getPath() + " is discarded.");

                    return;
                }

                pluginSet.add(plugin);
            }
        } catch (Exception e) {
            logger.debug(
                new StringBuilder("Skipping the ").append(FileUtil.getFileName(pluginPath)).append(
                    " due to problem: ").append(e.getMessage()).toString());
        }
    }

    /**
     * Installed patches are joined with commas here, whereas the portal manifest attribute uses
     * spaces. For example, patches a and b give "a,b".
     */
    private Properties buildInstallProperties(Object[] patches,
        String[] fixedIssues) {
        Properties metaInfo = new Properties();

        populateVersionProperties(metaInfo);

        String fixedIssuesString = StringUtil.merge(fixedIssues, ",");
        metaInfo.setProperty("fixed.issues", fixedIssuesString);

        String installedPatchesString = StringUtil.merge(patches, ",");
        metaInfo.setProperty("installed.patches", installedPatchesString);

        return metaInfo;
    }

    private void discoverManualPlugins(SortedSet pluginList) {
        // manual plugin detection
        String manualPluginList = PatchingConfig.getProperty("plugin.list");

        if (StringUtil.isNull(manualPluginList)) {
            return;
        }

        // Names are not trimmed. For each name N, "plugin.N.path" is required and "plugin.N.id" is
        // optional, passed on as null when absent.
        String[] manualPlugins = manualPluginList.split(",");

        for (String pluginName : manualPlugins) {
            String propertyName = new StringBuilder("plugin.").append(pluginName)
                    .append(".path").toString();

            String pluginPath = PatchingConfig.getProperty(propertyName);

            String idPropertyName = new StringBuilder("plugin.").append(pluginName).append(".id").toString();

            String pluginId = PatchingConfig.getProperty(idPropertyName);

            if (StringUtil.isNull(pluginPath)) {
                logger.debug(
                    new StringBuilder("Skipping plugin ").append(pluginName).append(
                        " as the ").append(propertyName).append(" contains no value")
                        .toString());
            } else {
                addPlugin(pluginList, pluginPath, pluginId);
            }
        }
    }

    private void discoverAutoPlugins(SortedSet pluginList) {
        String warPath = StringUtil.pathNormalizeToUnix(PatchingConfig.getWarPath());

        // discover the war name and extract the plugin path
        String pattern = "/";

        warPath = warPath.trim();

        int idx = 0;
        // Trailing slashes are removed before taking the last path segment. For example,
        // "/srv/webapps/ROOT/" gives tempPath "/srv/webapps/ROOT" and warName "ROOT". When the
        // only slash is at index 0, or there is none, the whole trimmed path is used as the name.
        for (idx = warPath.length() - 1; idx >= 0; --idx) {
            char ch = warPath.charAt(idx);

            if (ch != pattern.charAt(0)) {
                break;
            }
        }

        String tempPath = warPath.substring(0, idx + 1);

        int ix = tempPath.lastIndexOf('/');

        String warName = "";

        if (ix > 0) {
            warName = tempPath.substring(ix + 1);
        } else {
            warName = tempPath;
        }

        // Plugins are searched beside the war by default. A plugins.path that is an existing
        // directory replaces this, while a missing one only logs a warning and the war's parent is
        // kept.
        TFile baseDirectory = new PTFile(new PTFile(PatchingConfig.getWarPath())
                .getFile().getParent()).getFile();

        String pluginsPath = PatchingConfig.getPluginsPath();

        if (!StringUtil.isNull(pluginsPath)) {
            if (FileUtil.isDirectoryPath(pluginsPath)) {
                baseDirectory = new PTFile(pluginsPath).getFile();
            } else {
                logger.warn(
                    new StringBuilder("The specified 'plugins.path' directory doesn't exist: ").append(pluginsPath)
                        .toString());
            }
        }

        String[] files = baseDirectory.list();

        for (int i = 0, flen = files.length; i < flen; i++) {
            String file = files[i];

            String filename = baseDirectory + "/" + file;

            TFile f = new PTFile(filename).getFile();

            // tunnel-web is not handled as a plugin
            if (file.equals("tunnel-web")) {
                continue;
            }

            // should ignore the war name from the plugins
            if (file.equals(warName)) {
                continue;
            }

            // Only entries where isDirectory holds become plugin candidates. The war itself and
            // "tunnel-web" are excluded by name above.
            if (f.isDirectory()) {
                addPlugin(pluginList, filename, null);
            }
        }
    }

    private TFile getPatcherPropertiesFile() {
        TFile theFile = null;

        // Newer patch levels keep patcher.properties in portal-impl-patch-info.jar, older ones in
        // portal-impl.jar. In both cases it is an entry inside the jar.
        if (isNewPatchLevel()) {
            theFile = new TFile(PatchingConfig.getWarPath() +
                    "WEB-INF/lib/portal-impl-patch-info.jar/patcher.properties");
        } else {
            theFile = new PTFile(PatchingConfig.getWarPath() +
                    "WEB-INF/lib/portal-impl.jar/patcher.properties").getFile();
        }

        return theFile;
    }

    private static boolean isPluginPathExcluded(String checkPath) {
        String excludeConfig = PatchingConfig.getProperty("plugin.exclude.paths");

        if (StringUtil.isNull(excludeConfig)) {
            return false;
        }

        // Entries are comma separated and compared by canonical path, so "/a/b/../c" excludes
        // "/a/c". An entry that fails to canonicalize is logged and ignored.
        String[] excludePaths = excludeConfig.split(",");

        TFile fileToCheck = new PTFile(checkPath).getFile();

        for (String path : excludePaths) {
            try {
                TFile excludedFile = new PTFile(path).getFile();

                String canonicalPath = excludedFile.getCanonicalPath();

                if (fileToCheck.getCanonicalPath().equals(canonicalPath)) {
                    return true;
                }
            } catch (IOException ioe) {
                logger.debug(ioe);
            }
        }

        return false;
    }

    private Properties loadPatcherProperties() {
        TFile targetFile = getPatcherPropertiesFile();

        Properties patcherProperties = new Properties();

        // A missing file yields empty properties. A read error is logged, and whatever loaded
        // before the failure is returned.
        if (!targetFile.exists()) {
            return patcherProperties;
        }

        TFileInputStream tfin = null;

        try {
            tfin = new TFileInputStream(targetFile);

            patcherProperties.load(tfin);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            if (tfin != null) {
                try {
                    tfin.close();
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }

        return patcherProperties;
    }

    @SneakyThrows
    private static void updateManifest(Map portalUpdates,
        String portalManifestFilePath) {
        // Before the first change, the original manifest is copied into patching-backup.zip under
        // "WAR_PATH/" plus its path relative to the war. For example, war "/srv/ROOT" and manifest
        // "/srv/ROOT/html/x.jar/META-INF/MANIFEST.MF" give entry
        // "WAR_PATH/html/x.jar/META-INF/MANIFEST.MF".
        String mirroredManifestPath = new PTFile(PatchingConfig.getWarPath() +
                "//WEB-INF/patching-backup.zip").getFile().getAbsolutePath();

        StringBuilder sb = new StringBuilder();
        sb.append(mirroredManifestPath);
        sb.append("/");
        sb.append("WAR_PATH");
        sb.append("/");
        // The substring requires portalManifestFilePath to start with the war path plus one
        // separator character.
        sb.append(portalManifestFilePath.substring(
                PatchingConfig.getWarPath().length() + 1));

        mirroredManifestPath = sb.toString();

        TFile portalBackupManifest = new PTFile(mirroredManifestPath).getFile();

        // An existing backup is kept, so repeated installs never overwrite the first saved
        // original.
        if (!portalBackupManifest.exists()) {
            TFile src = new PTFile(portalManifestFilePath).getFile();

            FileUtil.copyFileOrDir(src, portalBackupManifest);
        }

        TFileInputStream in = null;
        TFileOutputStream out = null;

        try {
            in = new TFileInputStream(new PTFile(portalManifestFilePath)
                    .getFile());

            Manifest mf = new Manifest(in);

            // The input is closed before an output stream is opened on the same manifest file.
            // putValue then adds or replaces each main attribute while keeping the others.
            in.close();

            Iterator it = portalUpdates.keySet().iterator();

            while (it.hasNext()) {
                String att = (String)it.next();

                mf.getMainAttributes().putValue(att,
                    (String)portalUpdates.get(att));
            }

            out = new TFileOutputStream(new PTFile(portalManifestFilePath)
                    .getFile());

            mf.write(out);

            out.close();
        } finally {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * The same properties go to two files: patcher.properties on the war side and
     * patcher-service.properties in the global library jar. That jar is
     * portal-kernel-patch-info.jar for new patch levels and portal-service.jar for older ones.
     */
    private void storePatcherProperties(Properties patcherProperties) {
        TFile targetPropsFile = getPatcherPropertiesFile();

        writeProperties(patcherProperties, targetPropsFile);

        TFile targetServicePropsFile = null;

        if (isNewPatchLevel()) {
            targetServicePropsFile = new PTFile(PatchingConfig.getGlobalLibPath() +
                    "portal-kernel-patch-info.jar" +
                    "/patcher-service.properties").getFile();
        } else {
            targetServicePropsFile = new PTFile(PatchingConfig.getGlobalLibPath() +
                    "portal-service.jar" +
                    "/patcher-service.properties").getFile();
        }

        writeProperties(patcherProperties, targetServicePropsFile);
    }

    @SneakyThrows
    private static void writeProperties(Properties patcherProperties,
        TFile targetFile) {
        TFileOutputStream tfout = null;

        try {
            tfout = new TFileOutputStream(targetFile);

            // The target file is replaced as a whole, and an empty comment header is passed to
            // store.
            patcherProperties.store(tfout, "");
        } finally {
            if (tfout != null) {
                tfout.close();
            }
        }
    }
}
