/*
 * Shared install, backup and revert logic for products. getFixesToInstall maps every file of the
 * given patches to a FileInfo that pairs the patch copy with its portal target. backupFiles saves
 * the current portal copies and some metadata lists under a backup id, and installFiles then
 * applies the entries by copying, deleting, appending or removing content. Reverting walks a
 * backup archive with revertFiles, copies each saved file back through a PathTranslator, deletes
 * the files recorded as new, and then removes the archive. Installed patch ids are kept as one
 * space-separated line in a text file, and the firstModification field carries across installFiles
 * calls.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.InvalidPathException;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.comparator.InstallFileComparator;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileOutputStream;

import org.apache.log4j.Logger;

/**
 * @see com.liferay.tools.patching.product.Product
 * @see com.liferay.tools.patching.product.SourcePathTranslator
 */
public abstract class BaseProduct implements Product {

    /**
     * Copies each patch file to the patch-level backup location, named by the bare file name of
     * the patch, after the earlier archive has been removed.
     */
    public void backupInstalledPatchLevel(Patch[] patches) throws Exception {
        // Make sure we have a clean canvas to start from
        removePatchLevelBackupArchive();
        for (Patch patch : patches) {
            TFile patchFile = new PTFile(patch.getFileName()).getFile();
            TFile backupFile = new PTFile(
                getPatchLevelBackupFilename(
                    FileUtil.getFileName(patch.getFileName()))).getFile();
            FileUtil.copy(patchFile, backupFile);
        }
    }

    /**
     * Base products report no fixed issues; returning an empty array lets callers iterate without
     * a null check.
     */
    @Override
    public String[] getFixedIssues() throws Exception {
        return new String[0];
    }

    /**
     * @return true if the Liferay version is 7.0 or greater
     */
    public boolean isLiferay7() {
        // buildNumber must hold plain integer text: "6210" gives false and "7010" gives true,
        // while null or non-numeric text makes parseInt throw NumberFormatException.
        return Integer.parseInt(buildNumber) >= 7000;
    }

    @Override
    public void removePatchLevelBackupArchive() throws Exception {
        // An empty file name resolves to the patch-level backup archive itself; the exists check
        // and the delete use the handle returned by FileUtil.archiveAsAFile rather than this TFile
        // directly.
        TFile backupArchive = new TFile(getPatchLevelBackupFilename(""));
        TFile backup = FileUtil.archiveAsAFile(backupArchive);
        if (backup.exists()) {
            FileUtil.delete(backup);
            _log.debug("Patch level archive file has been deleted:" +
                backup.getCanOrAbsPath());
        }
    }

    /**
     * Runs only when the backup archive exists. Saved files are copied back first, then the files
     * the install added are deleted, and the archive is removed last, so a later revert finds
     * nothing to redo. Any failure is logged at debug level and rethrown unchanged, which leaves
     * the archive in place.
     */
    public void revertFilesInFolder(String basePath, String backupArchive,
        PathTranslator translator) throws Exception {
        try {
            TFile backupArchiveFile = new PTFile(backupArchive).getFile();
            if (backupArchiveFile.exists()) {
                if (_log.isDebugEnabled()) {
                    _log.debug(" Reverting folder: '" + basePath + "'");
                }
                // The canonical archive path is the prefix that revertFiles strips to get each
                // file's patcher-relative path.
                revertFiles(backupArchiveFile.getCanonicalPath(),
                    backupArchiveFile,
                    translator);
                removeNewFiles(basePath, translator);
                FileUtil.archiveAsAFile(backupArchiveFile).rm_r();
            }
        }
        catch (Exception ex) {
            _log.debug(ex, ex);
            throw ex;
        }
    }

    /**
     * Reads the list that setInstalledPatches writes and splits it on single spaces: content "a b"
     * yields {"a", "b"}, while a null or empty read yields an empty array, never null.
     */
    protected static String[] getInstalledPatches(String path)
        throws Exception {
        String[] installedPatches = new String[0];
        TFile installedPatchesFile = new PTFile(
            path + INSTALLED_PATCHES_FILE).getFile();
        String content = FileUtil.read(installedPatchesFile);
        if ((content != null) &&
            (content.length() > 0)) {
            installedPatches = content.split(" ");
        }
        return installedPatches;
    }

    /**
     * Writes the raw bytes to the backup entry for backupId and fileName; the finally block closes
     * the stream even if the write fails.
     */
    protected void addBackupFile(byte[] data, String backupId, String fileName)
        throws Exception {
        TFile file = new PTFile(getBackupFilename(backupId, fileName)).getFile();
        TFileOutputStream fos = null;
        try {
            fos = new TFileOutputStream(file);
            fos.write(data);
        }
        finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    protected void addBackupFile(
        Set<String> lines, String backupId, String fileName)
        throws Exception {

        // A null set writes nothing, so no list file is created for it.
        if (lines == null) {
            return;
        }
        TFile file = new PTFile(getBackupFilename(backupId, fileName)).getFile();
        FileUtil.write(file, lines);
    }

    /**
     * Saves portalFile under the backup id. For source products the patcher path is first
     * translated to the portal path, so backup entry names differ between source and binary
     * products. The exists check keeps the first saved copy: running again with the same backup id
     * does not replace it.
     */
    protected void backupFile(
        String basePath,
        TFile portalFile, String filename, String backupId,
        PathTranslator translator)
        throws IOException {

        try {
            if (ProductUtil.isSourceProduct()) {
                filename = translator.patcherToPortal(filename);
            }
        }
        // The original filename is kept when the path can't be translated
        catch (ConfigurationException | InvalidPathException e) {
        }
        TFile backupFile = new TFile(getBackupFilename(backupId, filename));
        if (!backupFile.exists()) {
            FileUtil.copy(portalFile, backupFile);
        }
    }

    protected void backupFiles(
        Patch[] patches, String basePath,
        Map<String, FileInfo> filesToInstall, String backupId)
        throws Exception {
        // This translator is used only when ProductUtil reports a source product; see backupFile.
        PathTranslator translator = new BackupPathTranslator();

        for (FileInfo file : filesToInstall.values()) {
            boolean newFile = file.isNewFile();

            // New files have no portal copy to save, and blacklisted paths are not backed up; both
            // still count toward progress and toward the size written below.
            if ((newFile == false) &&
                (PatchUtil.isBlackListedPath(file, this) == false)) {
                backupFile(
                    basePath, file.getOriginalFile(), file.getPatchPath(),
                    backupId, translator);
            }
            OutputUtil.add();
        }
        TFile backupSizeFile = new PTFile(
            getBackupFilename(backupId, BACKUP_SIZE_FILE)).getFile();
        // Stores the number of map entries, skipped ones included; readBackupSize reads this value
        // back.
        FileUtil.write(backupSizeFile, String.valueOf(filesToInstall.size()));
        addBackupFile(
            PatchUtil.getFullFileReplacements(patches, true), backupId,
            FULL_FILES_FILE);
    }

    /**
     * Builds the install plan for each file of each patch in array order. Plain replacements are
     * keyed by patcher path, so when two patches ship the same file, the later patch wins. Append
     * and remove entries get keys like "~append#<manifest id>#<path>", so each patch keeps its own
     * entry for a shared properties or indexes file. Paths that fail translation are skipped, and
     * so are optional files that are missing from the portal.
     */
    protected Map<String, FileInfo> getFixesToInstall(
        String basePath, Patch[] patches, PathTranslator pathTranslator)
        throws Exception {
        PTFile.setFullFileReplacements(
            PatchUtil.getFullFileReplacements(patches, true));
        Map<String, FileInfo> filesToInstall = new HashMap<>();

        TFile basePathFile = new PTFile(basePath).getFile();
        // The canonical form lets the startsWith check below compare like with like against the
        // canonical hooked file path.
        String canonicalBasePath = basePathFile.getCanonicalPath();

        for (Patch patch : patches) {
            for (String filename : patch.getFiles(this)) {
                TFile portalFile = null;
                TFile patchedFile = null;

                try {
                    portalFile = new PTFile(
                        pathTranslator.patcherToPortal(filename)).getFile();
                }
                catch (InvalidPathException ipe) {
                    _log.debug("Invalid path in patch: " + filename);
                    continue;
                }

                if (patch.isOptionalFile(filename) && !portalFile.exists()) {
                    _log.debug(
                        "Skipping to patch a non-existent optional file: " +
                            portalFile.getName());

                    continue;
                }

                // Files outside WEB-INF can be hooked. When FileUtil.getPortalJspBackupFile finds
                // an existing file, that file becomes the target, matching the log message that
                // only the original version is overridden.
                if (isHookableFile(filename)) {
                    TFile hookPortalFile =
                        FileUtil.getPortalJspBackupFile(portalFile);

                    if (hookPortalFile.exists()) {
                        String hookedFilePath = portalFile.getCanonicalPath();

                        // Strips the base path and its separator for the log message only: base
                        // "/opt/p" and "/opt/p/html/a.jsp" give "html/a.jsp".
                        if (hookedFilePath.startsWith(canonicalBasePath)) {
                            hookedFilePath = hookedFilePath.substring(
                                canonicalBasePath.length() + 1);
                        }

                        portalFile = hookPortalFile;

                        _log.debug(
                            "The file " + hookedFilePath + " was changed" +
                                " by a hook. Only the original version of " +
                                    "the file will be overridden. Please " +
                                        "merge the changes to your custom " +
                                            "development. [" +
                                                patch.getId() + "]");
                    }
                }

                // Modifying files are read from the patch root rather than from the installation
                // folder inside the patch; jdk6 files count as modifying only with a
                // SourcePathTranslator.
                boolean modifying = filename.startsWith("properties") ||
                    filename.startsWith("indexes") ||
                    (filename.startsWith("jdk6") &&
                        (pathTranslator instanceof SourcePathTranslator));

                // A null patched file tells installFiles to delete the portal file.
                if (patch.isMarkedForDeletion(filename)) {
                    patchedFile = null;
                }
                else if (modifying) {
                    patchedFile = patch.getFile(filename);
                }
                else {
                    patchedFile = patch.getFile(
                        getInstallationFolderInPatch() + "/" +
                            filename);
                }

                boolean newFile = false;

                if (!portalFile.exists()) {
                    newFile = true;
                }

                boolean appending = false;
                boolean removing = false;

                // Among modifying files, a path containing "/remove." removes content, jdk6 files
                // are plain replacements, and all others append.
                if (modifying) {
                    if (filename.contains("/remove.")) {
                        removing = true;
                    }
                    else if (!filename.startsWith("jdk6")) {
                        appending = true;
                    }
                }

                if (appending) {
                    filesToInstall.put(
                        "~append#" + patch.getManifestId() +
                            "#" + filename,
                        new FileInfo(
                            patchedFile, portalFile, patch, filename, true,
                            false, newFile));
                }
                else if (removing) {
                    filesToInstall.put(
                        "~remove#" + patch.getManifestId() + "#" + filename,
                        new FileInfo(
                            patchedFile, portalFile, patch, filename, false,
                            true, newFile));
                }
                else {
                    filesToInstall.put(
                        filename,
                        new FileInfo(
                            patchedFile, portalFile, patch, filename, false,
                            false, newFile));
                }
            }
        }
        return filesToInstall;
    }

    /**
     * Reads the new-files list for backupId; when FileUtil.readIntoSet gives null, an empty
     * HashSet is returned instead.
     */
    protected Set<String> getNewFiles(String backupId) throws Exception {
        TFile newFilesFile = new PTFile(
            getBackupFilename(backupId, NEW_FILES_FILE)).getFile();
        Set<String> newFiles = FileUtil.readIntoSet(newFilesFile);
        if (newFiles == null) {
            return new HashSet<>();
        }
        return newFiles;
    }

    /**
     * Applies the plan from getFixesToInstall in the order set by InstallFileComparator. Keys with
     * "~append#" or "~remove#" are cut back to the text after the last '#', so the patcher path
     * must not contain '#': "~append#7#properties/a.properties" becomes "properties/a.properties".
     * A null patch file deletes the target, modifying entries change content, and all other
     * entries are copied over the target.
     */
    protected void installFiles(
        String basePath, Map<String, FileInfo> filesToInstall)
        throws Exception {
        boolean indexesModified = false;
        if (_log.isDebugEnabled()) {
            _log.debug(
                "Installing files in " + Configuration.getProperty(
                    "patching.mode") +
                    " mode.");
            _log.debug("Install folder: '" + basePath + "'.");
        }

        // Copying the keys into this TreeSet fixes the order; iterating the HashMap alone would
        // give an unspecified order.
        Set<String> files = new TreeSet<>(new InstallFileComparator());
        files.addAll(filesToInstall.keySet());

        for (Iterator<String> itr = files.iterator(); itr.hasNext();) {
            String filename = itr.next();

            boolean appending = false;
            boolean removing = false;

            // The entry is fetched with the full key before the key is shortened below, so the
            // lookup still matches.
            FileInfo entry = filesToInstall.get(filename);

            if (filename.contains("~append#")) {
                filename = filename.substring(filename.lastIndexOf("#") + 1);

                appending = true;

                if (_isIndexesModified(filename)) {
                    indexesModified = true;
                }
            }
            else if (filename.contains("~remove#")) {
                filename = filename.substring(filename.lastIndexOf("#") + 1);

                removing = true;

                if (_isIndexesModified(filename)) {
                    indexesModified = true;
                }
            }

            TFile patchedFile = entry.getPatchFile();

            TFile portalFile = entry.getOriginalFile();

            if (patchedFile == null) {
                FileUtil.delete(portalFile);

                OutputUtil.add();

                _log.debug(filename + " has been deleted");

                continue;
            }

            if (appending || removing) {
                // firstModification is a field that this class only ever clears, so the sync
                // banner prints once per object across calls, not once per call.
                if (firstModification) {
                    firstModification = false;

                    OutputUtil.ready();
                    System.out.println(
                        "Syncing..." + StringPool.LINE_SEPARATOR);
                }

                // On 7.0 and later, append and remove entries make no file change here and are not
                // counted by OutputUtil.
                if (appending && !isLiferay7()) {
                    FileUtil.appendFile(patchedFile, portalFile, filename);
                }
                else if (removing && !isLiferay7()) {
                    FileUtil.removeFileContent(patchedFile, portalFile);
                }
            }
            else {
                FileUtil.copy(patchedFile, portalFile);

                OutputUtil.add();
            }

            _log.debug(
                "  " + filename + " has " + "been overridden.");
        }

        // The disclaimer is added once after the loop if any appended or removed file was an
        // indexes .sql file.
        if (indexesModified) {
            OutputUtil.addDisclaimer(
                "The patches contain database index modification. " +
                    "Run the patching tool with the index-info " +
                        "parameter for more information."
            );
        }
    }

    /**
     * Any path containing "/WEB-INF/" is not hookable: "html/a.jsp" is hookable and
     * "html/WEB-INF/b.jsp" is not; a path starting "WEB-INF/" has no leading slash and counts as
     * hookable.
     */
    protected boolean isHookableFile(String filePath) {
        if (filePath.contains("/WEB-INF/")) {
            return false;
        }
        return true;
    }

    /**
     * binarySearch needs REVERSION_EXCLUDED_FILES to be sorted, and its current order is. A
     * negative result means the name is absent. The match is against the whole relative path, so
     * only metadata files at the archive root are excluded.
     */
    protected boolean isRevertionIncluded(String fileRelativePath) {
        return Arrays.binarySearch(
            REVERSION_EXCLUDED_FILES, fileRelativePath) < 0;
    }

    /**
     * Returns the count written by backupFiles, or -1 when the size file is missing or cannot be
     * read or parsed as an integer.
     */
    protected int readBackupSize(String backupId) {
        try {
            TFile backupSizeFile = new PTFile(
                getBackupFilename(backupId, BACKUP_SIZE_FILE)).getFile();
            if (!backupSizeFile.exists()) {
                // No backup size file found
                return -1;
            }
            return Integer.parseInt(FileUtil.read(backupSizeFile));
        }
        catch (Exception e) {
            _log.debug(
                "Couldn't read the backup size file: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Deletes each listed new file that exists at its translated portal path. When that leaves the
     * containing archive with no entries, the archive is deleted too.
     */
    protected void removeNewFiles(String basePath, PathTranslator translator)
        throws Exception {
        Set<String> newFiles = getNewFiles(null);
        for (String fileName : newFiles) {
            TFile portalFile = new PTFile(
                translator.patcherToPortal(fileName)).getFile();
            if (portalFile.exists()) {
                FileUtil.delete(portalFile);
                _log.debug(
                    "  " + portalFile.getCanonicalPath() + " has been deleted.");
                if (portalFile.getParentFile().isArchive()) {
                    TFile archive = portalFile.getParentFile();
                    if (archive != null && archive.listFiles().length == 0) {
                        FileUtil.delete(archive);
                        _log.debug("  " + archive.getCanonicalPath() +
                            " archive has been deleted.");
                    }
                }
            }
        }
    }

    /**
     * Walks folder recursively and copies each saved file back to its portal location.
     * folderPrefix stays the root archive path through the recursion: prefix "/b/x.zip" and file
     * "/b/x.zip/WAR_PATH/a.jsp" give "WAR_PATH/a.jsp". A null listing logs and returns without
     * error, and the TUNNEL_WEB_PATH folder is skipped when tunnel-web is not configured.
     */
    protected void revertFiles(
        String folderPrefix, TFile folder, PathTranslator translator)
        throws Exception {
        if (folder.listFiles() == null) {
            _log.debug(
                "There was a problem with the folder: " +
                    folder.getCanonicalPath());
            return;
        }
        if (!isTunnelWebConfigured() &&
            folder.getName().equals("TUNNEL_WEB_PATH")) {
            _log.debug(
                "Tunnel-web is missing. Skip revert of tunnel-web files");
            return;
        }
        for (File child : folder.listFiles()) {
            TFile backupedFile = new PTFile(child).getFile();
            if (backupedFile.isFile()) {
                String fileAbsolutePath = StringUtil.pathNormalizeToUnix(
                    backupedFile.getCanonicalPath());
                String fileRelativePath = fileAbsolutePath.substring(
                    folderPrefix.length() + 1);
                TFile portalFile = null;
                boolean hookedFile = false;
                if (isRevertionIncluded(fileRelativePath)) {
                    if (!isHookableFile(fileRelativePath)) {
                        portalFile = new PTFile(
                            translator.patcherToPortal(fileRelativePath)).getFile();
                    }
                    else {
                        // For hookable files, the saved copy goes to the name with ".portal"
                        // placed before the extension when that file exists, leaving the hook's
                        // own file untouched. The "$" anchor limits the replacement to the
                        // trailing extension.
                        String fileExtension = FileUtil.getExtension(
                            fileRelativePath);
                        String portalJspName = fileRelativePath.replaceFirst(
                            fileExtension + "$",
                            ".portal" + fileExtension);
                        portalFile = new PTFile(
                            translator.patcherToPortal(portalJspName)).getFile();
                        if (portalFile.exists()) {
                            hookedFile = true;
                        }
                        else {
                            portalFile = new PTFile(
                                translator.patcherToPortal(fileRelativePath)).getFile();
                        }
                    }
                    try {
                        // An unwritable target aborts the revert unless Configuration allows
                        // skipping the check; a missing target surfaces as FileNotFoundException,
                        // which is logged as an error and rethrown.
                        if (FileUtil.canWrite(portalFile) == false &&
                            Configuration.isSkipWritePermissionCheck() == false) {
                            throw new IOException(
                                "\nThere's no write permission for the following file: " +
                                    portalFile.getCanonicalPath());
                        }
                    }
                    catch (FileNotFoundException fnfe) {
                        _log.error(
                            "\nMissing portal file: " +
                                portalFile.getCanonicalPath());
                        throw fnfe;
                    }
                    OutputUtil.add();
                    FileUtil.copy(backupedFile, portalFile);
                    if (!hookedFile) {
                        _log.debug(
                            "  " + fileRelativePath + " has been reverted.");
                    }
                    else {
                        _log.debug(
                            "  Only 'portal' file has been reverted for "
                                + fileRelativePath + ", because it had been replaced by a " +
                                    "hook. To avoid this message, " +
                                        "please read the " + "documentation."
                        );
                    }
                }
            }
            else {
                // Subfolders recurse with the same root prefix.
                revertFiles(folderPrefix, backupedFile, translator);
            }
        }
    }

    /**
     * Writes the patches joined by single spaces, which is the format getInstalledPatches splits
     * on.
     */
    protected void setInstalledPatches(String path, Patch[] patches)
        throws Exception {

        String installedPatchesValue = StringUtil.merge(
            patches, " ");

        TFile installedPatchesFile = new PTFile(
            path + INSTALLED_PATCHES_FILE).getFile();
        FileUtil.write(installedPatchesFile, installedPatchesValue, true, false);
    }

    /**
     * Names the backup entry that holds the entry count written by backupFiles.
     */
    public static final String BACKUP_SIZE_FILE = "backup-size.txt";

    public static final String FULL_FILES_FILE = "full_files.list";

    public static final String INSTALLED_PATCHES_FILE =
        "/patching-installed-patches.txt";

    /**
     * Lists the patcher paths of files the install created; getNewFiles and removeNewFiles read
     * it.
     */
    public static final String NEW_FILES_FILE = "new_files.list";

    public static final String PLUGIN_DEPENDENCIES_FILE =
        "plugin_dependencies.xml";

    /**
     * Metadata kept in a backup that revertFiles must not copy to the portal; this array must stay
     * sorted for the binarySearch in isRevertionIncluded.
     */
    protected static final String[] REVERSION_EXCLUDED_FILES = {
        BACKUP_SIZE_FILE, FULL_FILES_FILE, NEW_FILES_FILE,
        PLUGIN_DEPENDENCIES_FILE
    };

    protected String buildNumber;

    protected boolean firstModification = true;

    protected String[] installedPatches;

    /**
     * True for .sql files under indexes: "indexes/add.x.sql" matches and "indexes/readme.txt" does
     * not.
     */
    private boolean _isIndexesModified(String filename) {
        return filename.startsWith("indexes") && filename.endsWith(".sql");
    }

    private static Logger _log = Logger.getLogger(BaseProduct.class);
}
