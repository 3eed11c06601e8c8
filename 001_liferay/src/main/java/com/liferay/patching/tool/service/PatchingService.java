package com.liferay.patching.tool.service;

import com.liferay.patching.tool.backup.Backup;
import com.liferay.patching.tool.catalogue.BackupCatalogue;
import com.liferay.patching.tool.catalogue.Catalogue;
import com.liferay.patching.tool.catalogue.NewFilesCatalogue;
import com.liferay.patching.tool.catalogue.model.CatalogueArchiveChange;
import com.liferay.patching.tool.catalogue.model.CatalogueLPKGChange;
import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.error.InvalidPathException;
import com.liferay.patching.tool.error.patching.FileChangeException;
import com.liferay.patching.tool.error.patching.InstallException;
import com.liferay.patching.tool.error.patching.RevertException;
import com.liferay.patching.tool.matcher.ChecksumMatcher;
import com.liferay.patching.tool.patches.Patch;
import com.liferay.patching.tool.patches.model.FileChecksum;
import com.liferay.patching.tool.patches.model.JarFileChangeEntry;
import com.liferay.patching.tool.patches.model.LPKGChangeEntry;
import com.liferay.patching.tool.patches.model.RenamesListEntry;
import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.patching.tool.rename.RenameStore;
import com.liferay.patching.tool.translator.PathTranslator;
import com.liferay.patching.tool.translator.ProductPathTranslator;
import com.liferay.patching.tool.util.ArchiveVersionUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchingService {

    /**
     * Installs all provided Patches to an {@link LiferayProduct} instance.
     *
     * @param ctx - {@link Context} object
     * @param installablePatches - all {@link Patch}es to install
     */
    public void installPatches(Context ctx, Set<Patch> installablePatches) {
        // Installed patch ids are read once up front; the hotfix revert below changes them, so the
        // loop re-reads the list on every pass.
        LiferayProduct liferayProduct = ctx.getLiferayProduct();

        List<String> alreadyInstalledPatches = liferayProduct.getInstalledPatches();
        String installedHotfix = _getInstalledHotfix(ctx);
        String installedFixPack = _getInstalledFixPack(ctx);

        // An empty patch set with patches already present means "remove everything". Nothing is
        // installed and no properties file is written, because the GA1 revert deletes it.
        if (!alreadyInstalledPatches.isEmpty() && installablePatches.isEmpty()) {
            _log.info("The patches folder is empty but the system has installed patches - " + "reverting to GA1...");

            try {
                revertToGA1(ctx);
            }
            catch (Exception e) {
                throw new RevertException("Exception occurred during revert", e);
            }

            _log.info("Reverting to GA1 complete!");

            return;
        }

        // Any installed hotfix is always reverted before other patches are applied. This leaves
        // only the fix pack, or nothing, installed when the loop starts.
        if (!StringUtil.isNull(installedHotfix)) {
            // True when every requested patch has the installed fix pack's id. In that case the
            // only change needed is dropping the hotfix. allMatch is vacuously true for an empty
            // set.
            if (_alreadyInstalledIsAvailableOnly(installedFixPack, installablePatches)) {
                _log.info(
                    "Hotfix " + installedHotfix + " is installed, and you are trying to install " + installedFixPack +
                        " only, which is already installed. Patching Tool will now remove " + installedHotfix +
                            " only");

                try {
                    revertToFixPack(ctx, installedHotfix);
                }
                catch (Exception e) {
                    throw new RevertException("Exception occurred during the revert", e);
                }

                _log.info("Removing " + installedHotfix + " is completed!");

                return;
            }

            _log.info(
                "Hotfix " + installedHotfix + " is installed. Reverting it before proceeding with the install... ");

            try {
                revertToFixPack(ctx, installedHotfix);
            }
            catch (Exception e) {
                throw new RevertException("Exception occurred during the revert", e);
            }
        }

        for (Patch patch : installablePatches) {

            // If reverting a patch, we need to check installed patches again

            liferayProduct = ctx.getLiferayProduct();

            alreadyInstalledPatches = liferayProduct.getInstalledPatches();

            // Patches are matched by id, not by name.
            if (_alreadyInstalled(patch, alreadyInstalledPatches)) {
                _log.info("Patch " + patch.getName() + " is already installed.");

                continue;
            }

            try {
                // The first failing patch aborts the run. Patches installed before it stay
                // installed, and the properties file is not updated.
                _install(ctx, patch);
            }
            catch (Exception e) {
                throw new InstallException("Exception occurred during the install of " + patch.getName(), e);
            }
        }

        // Saving patching tool details in the patching properties file

        try {
            // Written only after every patch has been processed. Skipped patches still count
            // toward the stored minimum version.
            _savePatchingProperties(installablePatches, ctx);
        }
        catch (Exception e) {
            throw new InstallException(
                "Exception occurred while trying to save the patcher properties file", e);
        }
    }

    /**
     * Will revert the product to its fix pack by removing the {@param hotfixToRevert} hotfix.
     *
     * @param ctx - {@link Context} object
     * @param hotfixToRevert - hotfix to remove from Product
     * @throws Exception - if revert to fixpack will not be executed succesfully
     */
    public void revertToFixPack(Context ctx, String hotfixToRevert) throws Exception {
        // Each hotfix has its own backup, keyed by its id. This is separate from the shared backup
        // used by fix packs and by the GA1 revert.
        String hotfixBackupPath = ctx.getBackupPath(hotfixToRevert);

        Backup hotfixBackup = new Backup(hotfixBackupPath);

        hotfixBackup.open();

        try {
            _revertService.revertToFixPack(ctx, hotfixBackup, hotfixToRevert);
        }
        catch (Exception e) {
            throw new RevertException("Exception occurred during the revert", e);
        }
        finally {
            // The hotfix backup is closed in the finally block, whether or not the revert
            // succeeded.
            hotfixBackup.close();
        }

        // The hotfix backup zip is deleted only after a successful revert.
        hotfixBackup.deleteBackupZip();

        // The properties file is kept while a fix pack remains installed. It is removed only when
        // the hotfix was the last installed patch.
        if (StringUtil.isNull(_getInstalledFixPack(ctx))) {
            try {

                // No fix pack installed. Removing the saved patching properties.

                _removePatchingProperties(ctx);
            }
            catch (Exception e) {
                throw new RevertException(
                    "Exception occurred while trying to remove the patcher properties file", e);
            }
        }
    }

    /**
     * Will revert the product to the GA1 (Base) state.
     *
     * @param ctx - {@link Context} object
     * @throws Exception - if revert to GA1 will not be executed succesfully
     */
    public void revertToGA1(Context ctx) throws Exception {
        // The hotfix must be removed first, through its own backup. Only after that is the shared
        // GA1 backup applied.
        String installedHotfix = _getInstalledHotfix(ctx);

        if (!StringUtil.isNull(installedHotfix)) {
            _log.info("Installed hotfix found - " + installedHotfix + " - removing it...");

            try {
                revertToFixPack(ctx, installedHotfix);
            }
            catch (Exception e) {
                throw new RevertException("Exception occurred during the revert", e);
            }

            _log.info("Removing the hotfix completed!");
        }

        String ga1BackupPath = ctx.getBackupPath();

        Backup ga1Backup = new Backup(ga1BackupPath);

        ga1Backup.open();

        _log.info("Reverting to GA1...");

        try {
            _revertService.revertToGa1(ctx, ga1Backup);
        }
        catch (Exception e) {
            throw new RevertException("Exception occurred during the revert", e);
        }
        finally {
            ga1Backup.close();
        }

        ga1Backup.deleteBackupZip();

        // Unlike revertToFixPack, the properties file is always removed here.
        try {

            // Reinstalled GA1. Removing the saved patching properties.

            _removePatchingProperties(ctx);
        }
        catch (Exception e) {
            throw new RevertException(
                "Exception occurred while trying to remove the patcher properties file", e);
        }
    }

    /**
     * Helper method to check if provided Patch was already installed on the product.
     *
     * @param patch - the {@link Patch} to check
     * @param installedPatches - all installed patches
     * @return true if patch is already installed, otherwise false
     */
    private boolean _alreadyInstalled(Patch patch, List<String> installedPatches) {
        return installedPatches.stream().anyMatch(installedPatch -> installedPatch.equals(patch.getId()));
    }

    /**
     * Helper method to check if every installable {@link Patch} is the fix pack already installed on the product.
     *
     * @return true if all installable patches match the installed fix pack, otherwise false
     */
    private boolean _alreadyInstalledIsAvailableOnly(String alreadyInstalledFixpack, Set<Patch> installable) {
        // Uses Objects.equals, so a null fix pack id matches only patches whose id is also null.
        return installable.stream().allMatch(patch -> Objects.equals(patch.getId(), alreadyInstalledFixpack));
    }

    /**
     * Method used to compare two new archive lists (previous and actual).
     * Returns true if the provided {@param previousArchive} matches any of the archives from the
     * {@param actualNewArchivesList} list.
     */
    private boolean _archivesMatch(String previousArchive, List<String> actualNewArchivesList) {
        for (String actualArchive : actualNewArchivesList) {
            // Versions are stripped from the current archive names only. Callers must pass
            // previousArchive already unversioned.
            String pathToCompare = actualArchive;

            if (ArchiveVersionUtil.versionedArchive(actualArchive)) {
                pathToCompare = ArchiveVersionUtil.removeVersion(actualArchive);
            }

            if (Objects.equals(previousArchive, pathToCompare)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Helper method used to return the installed Fixpack of the {@link Product}.
     *
     * @param ctx - {@link Context} object
     * @return installed fixpack
     */
    private String _getInstalledFixPack(Context ctx) {
        LiferayProduct liferayProduct = ctx.getLiferayProduct();

        List<String> alreadyInstalledPatches = liferayProduct.getInstalledPatches();

        return _productVerifierService.getInstalledFixPack(alreadyInstalledPatches);
    }

    /**
     * Helper method used to return the installed hotfix of the {@link Product}.
     *
     * @param ctx - {@link Context} object
     * @return installed hotfix
     */
    private String _getInstalledHotfix(Context ctx) {
        LiferayProduct liferayProduct = ctx.getLiferayProduct();

        List<String> alreadyInstalledPatches = liferayProduct.getInstalledPatches();

        return _productVerifierService.getInstalledHotfix(alreadyInstalledPatches);
    }

    /**
     * Helper method used to find and return minimum Patching Tool version
     * required to apply all provided Patches.
     *
     * @param patches - {@link Patch} objects
     * @return minimum Patching Tool version
     */
    private Integer _getPatchingToolMinVersion(Set<Patch> patches) {
        List<Integer> versionsList = new ArrayList<>();

        patches.forEach(patch -> versionsList.add(patch.getPatchingToolVersion()));

        // The highest per-patch requirement becomes the bundle's minimum, e.g. patches needing 4
        // and 7 give 7. Collections.max throws NoSuchElementException for an empty set.
        return Collections.max(versionsList);
    }

    /**
     * Installs provided {@link Patch} on the {@link Product}.
     *
     * @param ctx - {@link Context} object
     * @param patch - Patch to install
     * @throws Exception - if patch will not be installed successfully
     */
    private void _install(Context ctx, Patch patch) throws Exception {
        _log.info("Installing " + patch.getName());

        String patchType = patch.getType();

        // The failure is held until the backup is closed and rethrown afterwards. If close itself
        // throws, that exception propagates instead of the held one.
        Exception exception = null;

        if (Objects.equals("fixpack", patchType)) {
            // Fix packs use the shared backup, and this method never deletes it. It is the backup
            // revertToGA1 later restores from.
            String backupPath = ctx.getBackupPath();

            Backup backup = new Backup(backupPath);

            backup.open();

            try {
                _installFixPack(ctx, patch, backup);
            }
            catch (Exception e) {
                exception = e;
            }
            finally {
                backup.close();
            }
        }
        else {
            LiferayProduct product = ctx.getLiferayProduct();

            List<String> alreadyInstalled = product.getInstalledPatches();

            String required = patch.getRequirements();

            // A hotfix requiring "base" (substring match) installs only when nothing is installed.
            // Any other hotfix needs its exact requirement id in the installed list.
            if ((!alreadyInstalled.isEmpty() && required.contains("base")) ||
                (!alreadyInstalled.contains(required) && !required.contains("base"))) {

                _log.error(
                    "The required fix pack (" + required + ") is not installed. Cannot install " +
                        patch.getName());

                // A failed requirement only logs and returns, so the caller sees no error and
                // moves on to the next patch.
                return;
            }

            String backupPath = ctx.getBackupPath(patch.getId());

            Backup backup = new Backup(backupPath);

            backup.open();

            try {
                _installHotFix(ctx, patch, backup);
            }
            catch (Exception e) {
                exception = e;
            }
            finally {
                backup.close();
            }
        }

        if (exception != null) {
            throw exception;
        }

        _log.info("Install finished!");
    }

    /**
     * Installs all changes found on the {@param patch}
     */
    private void _installChanges(
            FileSystem patchFileSystem, Patch patch, Backup backup, PathTranslator translator,
            ChecksumMatcher checksumMatcher, List<RenamesListEntry> storedRenames, List<String> storedNewFilesList,
            List<String> initialBackupList)
        {

        // Changes are applied in this order: LPKGs, then JARs, then plain files. A failure in one
        // stage wraps the cause in FileChangeException and skips the later stages.
        List<LPKGChangeEntry> lpkgChanges = patch.getLPKGChanges();

        try {
            _installService.patchLPKGFiles(
                patchFileSystem, backup, lpkgChanges, storedNewFilesList, initialBackupList, storedRenames,
                checksumMatcher, translator);
        }
        catch (Exception e) {
            _log.debug("Exception during installing LPKG changes");

            throw new FileChangeException(e);
        }

        List<JarFileChangeEntry> jarFileChanges = patch.getJarFileChanges();

        try {
            _installService.patchJarFiles(
                patchFileSystem, backup, jarFileChanges, storedNewFilesList, initialBackupList, checksumMatcher,
                translator);
        }
        catch (Exception e) {
            _log.debug("Exception during installing JAR changes");

            throw new FileChangeException(e);
        }

        try {
            _installService.patchFiles(
                patchFileSystem, patch, backup, storedNewFilesList, initialBackupList, checksumMatcher, translator);
        }
        catch (Exception e) {
            _log.debug("Exception during installing file changes");

            throw new FileChangeException(e);
        }
    }

    /**
     * Will install the provided {@param patch} on the {@link Product}.
     *
     * @param ctx - {@link Context} object
     * @param patch - Patch to install
     * @param backup - a {@link Backup} of the {@link Product}
     * @throws Exception - if installation fails
     */
    private void _installFixPack(Context ctx, Patch patch, Backup backup) throws Exception {
        // The stored checksums, renames, new files and new archives must be read before the
        // patch's own copies are saved over them below. Afterwards these lists describe the
        // previous installation.
        List<FileChecksum> storedFileChecksums = ctx.getStoredFileChecksums();
        List<FileChecksum> patchFileChecksums = patch.getFileCheckSums();
        List<RenamesListEntry> storedRenames = ctx.getStoredRenamesList();

        List<String> storedNewFilesList = ctx.getStoredNewFilesList();

        ChecksumMatcher checksumMatcher = new ChecksumMatcher(storedFileChecksums, patchFileChecksums);
        PathTranslator translator = new ProductPathTranslator(ctx);

        // A copy, so the install steps work on a list independent of the backup. Whatever it still
        // holds afterwards is restored from the backup further down.
        List<String> initialBackupList = new ArrayList<>(backup.asList());

        List<String> previousNewArchivesList = ctx.getStoredNewArchivesList();

        RenameStore renameStore = new RenameStore();

        /*
         * Installing Patch changes
         */

        try (FileSystem patchZipFs = _fileService.getFileSystem(patch.getZipPath())) {
            _installChanges(
                patchZipFs, patch, backup, translator, checksumMatcher, storedRenames, storedNewFilesList,
                initialBackupList);

            // The patch's metadata replaces the stored bundle metadata, which later runs will read
            // as the "previous" state.
            _saveFileToBundle(patchZipFs, ctx.getStoredNewFilesFilePath(), "new_files.json");

            _saveFileToBundle(patchZipFs, ctx.getStoredNewArchivesFilePath(), "new_archives.json");

            _saveFileToBundle(patchZipFs, ctx.getStoredRenamesListFilePath(), "renames.json");

            _saveFileToBundle(patchZipFs, ctx.getStoredChecksumFilePath(), "checksums.json");
        }
        catch (Exception e) {
            _log.error("Exception occurred while installing the changes");

            throw e;
        }

        /*
         * Removing new archives.
         */

        List<String> actualNewArchivesList = patch.getNewArchivesList();

        try {
            // Archives listed by the previous install but absent, ignoring versions, from this
            // patch's list are removed.
            _removeRemainingNewArchives(
                actualNewArchivesList, previousNewArchivesList, storedNewFilesList, translator);
        }
        catch (Exception e) {
            _log.error("Exception occurred while processing the remaining new archives");
            _log.debug(e, e);

            throw e;
        }

        /*
         * Removing the remaining files from stored new files list found on the system.
         */

        List<RenamesListEntry> actualRenames = patch.getRenames();

        LiferayProduct liferayProduct = ctx.getLiferayProduct();

        String buildNumber = liferayProduct.getBuildNumber();

        try {
            // Leftover entries in the stored new files list belong to the previous installation
            // only, so they are removed.
            _processRemainingNewFiles(
                storedNewFilesList, translator, storedRenames, actualRenames, renameStore, buildNumber);
        }
        catch (Exception e) {
            _log.error("Exception occurred while processing the remaining new files");
            _log.debug(e, e);

            throw e;
        }

        /*
         * Reverting the remaining files from backup.
         */

        try {
            // Runs last: backed-up files the new fix pack did not touch are returned to their
            // backed-up state.
            _processInitialBackup(
                initialBackupList, backup, translator, storedRenames, actualRenames, renameStore, buildNumber);
        }
        catch (Exception e) {
            _log.error("Exception occurred while processing the remaining files in the backup");
            _log.debug(e, e);

            throw e;
        }
    }

    /**
     * Will install just the {@param patch} hotfix (not the lineage).
     */
    private void _installHotFix(Context ctx, Patch patch, Backup backup) throws IOException, URISyntaxException {
        List<FileChecksum> storedFileChecksums = ctx.getStoredFileChecksums();
        List<FileChecksum> patchFileChecksums = patch.getFileCheckSums();
        List<RenamesListEntry> storedRenames = ctx.getStoredRenamesList();

        ChecksumMatcher checksumMatcher = new ChecksumMatcher(storedFileChecksums, patchFileChecksums);
        PathTranslator translator = new ProductPathTranslator(ctx);

        // A hotfix starts from empty lists and its metadata goes to per-id paths. No checksums
        // file is saved, and no leftover new files or backup entries are reverted.
        List<String> storedNewFilesList = new ArrayList<>();
        List<String> initialBackupList = new ArrayList<>();

        try (FileSystem patchZipFs = _fileService.getFileSystem(patch.getZipPath())) {
            _installChanges(
                patchZipFs, patch, backup, translator, checksumMatcher, storedRenames, storedNewFilesList,
                initialBackupList);

            _saveFileToBundle(patchZipFs, ctx.getStoredNewFilesFilePath(patch.getId()), "new_files.json");

            _saveFileToBundle(patchZipFs, ctx.getStoredNewArchivesFilePath(patch.getId()), "new_archives.json");

            _saveFileToBundle(patchZipFs, ctx.getStoredRenamesListFilePath(patch.getId()), "renames.json");
        }
        catch (Exception e) {
            _log.error("Exception occurred while installing the changes");

            throw e;
        }
    }

    /**
     * Method used to process files, jars and LPKGs found in the {@param initialBackupList} and
     * perform revert from the {@param backup}.
     *
     * @param initialBackupList - all files included in the provided {@param backup}
     * @param backup - a {@link Backup} of the {@link Product}
     * @param translator - a {@link PathTranslator} instance
     * @throws InvalidPathException, IOException, URISyntaxException - if revert will fail
     */
    private void _processInitialBackup(
            List<String> initialBackupList, Backup backup, PathTranslator translator,
            List<RenamesListEntry> storedRenames, List<RenamesListEntry> actualRenames, RenameStore renameStore,
            String buildNumber)
        throws InvalidPathException, IOException, URISyntaxException {

        _log.debug("Reverting the remaining files from the backup...");

        BackupCatalogue currentCatalogue = new BackupCatalogue(initialBackupList);

        List<String> remainingSavedFiles = currentCatalogue.getFileOnlyPaths();

        _revertService.revertFiles(backup, remainingSavedFiles, translator);

        List<CatalogueArchiveChange> remainingSavedJarChanges = currentCatalogue.getPathsInArchives();

        _revertService.revertJars(backup, remainingSavedJarChanges, translator);

        List<CatalogueLPKGChange> remainingSavedLPKGChanges = currentCatalogue.getPathsInLPKGs();

        _revertService.revertLPKGs(
            backup, remainingSavedLPKGChanges, translator, storedRenames, actualRenames, renameStore, false, buildNumber);
    }

    private void _processRemainingNewFiles(
            List<String> storedNewFilesList, PathTranslator translator, List<RenamesListEntry> storedRenames,
            List<RenamesListEntry> actualRenames, RenameStore renameStore, String buildNumber)
        throws Exception {

        _log.debug("Removing the remaining files found on the stored new files list...");

        Catalogue remainingNewFilesCatalogue = new NewFilesCatalogue(storedNewFilesList);

        _revertService.removeNewFiles(remainingNewFilesCatalogue.getFileOnlyPaths(), translator);

        _revertService.removeNewJarChanges(remainingNewFilesCatalogue.getPathsInArchives(), translator);

        _revertService.removeNewLPKGChanges(
            remainingNewFilesCatalogue.getPathsInLPKGs(), translator, storedRenames, actualRenames, renameStore,
            true, buildNumber);
    }

    /**
     * Will simply remove the regular file defined in {@link Context#getPatchingPropertiesFile()}.
     *
     * @param ctx - {@link Context} object
     * @throws Exception if the metadata file will not be removed
     */
    private void _removePatchingProperties(Context ctx) throws Exception {
        String propsFile = ctx.getPatchingPropertiesFile();

        // A missing file is not an error.
        Files.deleteIfExists(Paths.get(propsFile));
    }

    /**
     * Removes all archives found in the {@param previousNewArchivesList} list that have no match
     * (ignoring versions) in the {@param actualNewArchivesList} list.
     *
     * @param actualNewArchivesList - the list of new archives of the patch being installed
     * @param previousNewArchivesList - the list of archives stored from a previous Patching Tool run
     * @param storedNewFilesList - the list of patch-controlled new files
     * @param translator - a {@link PathTranslator} instance
     * @throws Exception - if removal will fail
     */
    private void _removeRemainingNewArchives(
            List<String> actualNewArchivesList, List<String> previousNewArchivesList,
            List<String> storedNewFilesList, PathTranslator translator)
        throws Exception {

        List<String> diffList = new ArrayList<>();

        for (String previousArchive : previousNewArchivesList) {
            String pathToCheck = previousArchive;

            // Both sides are compared without versions. An archive that only changed version
            // counts as matched and is kept.
            if (ArchiveVersionUtil.versionedArchive(previousArchive)) {
                pathToCheck = ArchiveVersionUtil.removeVersion(previousArchive);
            }

            boolean hadMatch = _archivesMatch(pathToCheck, actualNewArchivesList);

            if (!hadMatch) {
                // The original, versioned name is queued for removal, not the stripped one.
                diffList.add(previousArchive);
            }
        }

        _revertService.removeNewArchives(diffList, storedNewFilesList, translator);
    }

    /**
     * Method used to copy a file from the patch (in StandardCopyOption.REPLACE_EXISTING mode)
     * to the bundle.
     */
    private void _saveFileToBundle(FileSystem patchFileSystem, String dstLocation, String fileName) throws IOException {
        _log.debug("Saving " + fileName + " to the bundle");

        Path fileInBundle = Paths.get(dstLocation);

        try {
            // createDirectories throws FileAlreadyExistsException when the path exists but is not
            // a directory. That is ignored, and the copy below replaces it.
            Files.createDirectories(fileInBundle);
        }
        catch (FileAlreadyExistsException faee) {
            _log.debug(fileInBundle + " already exists");
        }

        Path fileInPatch = patchFileSystem.getPath(fileName);

        Files.copy(fileInPatch, fileInBundle, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Helper method used to generate and save a regular file (defined in {@link Context#getPatchingPropertiesFile()}).
     * It will store a Properties entry ("patching.tool.min.version") that can be used
     * to validate the Patching Tool version used.
     *
     * @param patches - all patches that were requested to be installed
     * @param ctx - {@link Context} object
     * @throws Exception - when Properties file storing will fail
     */
    private void _savePatchingProperties(Set<Patch> patches, Context ctx) throws Exception {
        if (patches.isEmpty()) {
            return;
        }

        String propsFile = ctx.getPatchingPropertiesFile();

        Properties patchingProps = new Properties();

        Integer minVersion = _getPatchingToolMinVersion(patches);

        patchingProps.put("patching.tool.min.version", String.valueOf(minVersion));

        _fileService.storeProperties(patchingProps, propsFile);
    }

    private static Logger _log = LogManager.getLogger(PatchingService.class);

    private FileService _fileService = ServiceRegistry.getFileService();
    private InstallService _installService = ServiceRegistry.getInstallService();
    private ProductVerifierService _productVerifierService = ServiceRegistry.getProductVerifierService();
    private RevertService _revertService = ServiceRegistry.getRevertService();

}
