/*
 * Builds the set of patches found in a patches folder and marks which ones can be installed.
 * getAvailablePatches checks the folder and lists patch files with PatchFileNameFilter. It reads
 * five JSON entries from each ZIP into a data map for PatchFactory and sorts the results with
 * PatchRankComparator. It then aborts if any patch needs a newer patching tool, and flags
 * installable patches built for another product version. verifyPatches hands each patch still
 * installable to the VerifierService, so its result depends on the statuses set by the listing
 * step.
 */
package com.liferay.patching.tool.patches.provider;

import com.liferay.patching.tool.comparator.PatchRankComparator;
import com.liferay.patching.tool.constants.PatchStatus;
import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.error.ConfigurationException;
import com.liferay.patching.tool.error.patches.InvalidPatchChecksumException;
import com.liferay.patching.tool.error.patches.InvalidPatchSignatureException;
import com.liferay.patching.tool.error.patches.PatchCreationException;
import com.liferay.patching.tool.error.patches.PatchingToolIsOutDatedException;
import com.liferay.patching.tool.factory.PatchFactory;
import com.liferay.patching.tool.filter.PatchFileNameFilter;
import com.liferay.patching.tool.patches.Patch;
import com.liferay.patching.tool.patches.model.FileChecksum;
import com.liferay.patching.tool.patches.model.RenamesListEntry;
import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.patching.tool.product.PatchingToolProduct;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.patching.tool.service.VerifierService;
import com.liferay.patching.tool.util.ZipUtil;
import com.liferay.patching.tool.util.json.JSONParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchProvider {
    /**
     * The default constructor takes the verifier from ServiceRegistry; the other constructor
     * accepts one directly.
     */
    public PatchProvider() {
        _verifierService = ServiceRegistry.getVerifierService(false);
    }

    public PatchProvider(VerifierService verifierService) {
        _verifierService = verifierService;
    }

    public Set<Patch> getAvailablePatches(Context ctx) {
        LiferayProduct liferayProduct = ctx.getLiferayProduct();
        File patchesDir = new File(ctx.getPatchesFolder());

        _checkPatchesDir(patchesDir);

        // The filter decides which directory entries count as patch files, and each one is turned
        // into a path under the folder.
        String[] fileNames = patchesDir.list(new PatchFileNameFilter());
        List<String> fileNamesList = new ArrayList<>(Arrays.asList(fileNames));

        List<File> patchFileList = new ArrayList<>();
        PatchingToolProduct ptProduct = ctx.getPatchingToolProduct();

        for (String fileName : fileNamesList) {
            String patchFilePath = patchesDir + "/" + fileName;
            File patchFile = new File(patchFilePath);
            patchFileList.add(patchFile);
        }

        // Order matters: the tool-version check throws before version filtering runs, and the
        // filter then only demotes patches still INSTALLABLE.
        SortedSet<Patch> patchSet = _loadPatches(patchFileList);
        _verifyPatchMinPTVersion(patchSet, ptProduct);
        _filterByVersion(patchSet, liferayProduct.getBuildNumber());

        return patchSet;
    }

    /**
     * Deprecated form taking the folder path and product directly; it skips the minimum
     * patching-tool version check.
     */
    @Deprecated
    public Set<Patch> getAvailablePatches(String patchesFolderPath, LiferayProduct liferayProduct) {
        File patchesDir = new File(patchesFolderPath);

        _checkPatchesDir(patchesDir);

        String[] fileNames = patchesDir.list(new PatchFileNameFilter());
        List<String> fileNamesList = new ArrayList<>(Arrays.asList(fileNames));

        List<File> patchFileList = new ArrayList<>();

        for (String fileName : fileNamesList) {
            String patchFilePath = patchesDir + "/" + fileName;
            File patchFile = new File(patchFilePath);
            patchFileList.add(patchFile);
        }

        SortedSet<Patch> patchSet = _loadPatches(patchFileList);
        _filterByVersion(patchSet, liferayProduct.getBuildNumber());

        return patchSet;
    }

    /**
     * Only INSTALLABLE patches are verified, and an exception from verify stops the loop before
     * the remaining patches are checked.
     */
    public void verifyPatches(Set<Patch> patchSet, String patchesFolderPath)
        throws InvalidPatchChecksumException, InvalidPatchSignatureException {

        File patchesDir = new File(patchesFolderPath);

        _checkPatchesDir(patchesDir);

        for (Patch patch : patchSet) {
            if (PatchStatus.INSTALLABLE.equals(patch.getStatus())) {
                _verifierService.verify(patch, patchesFolderPath);
            }
        }
    }

    /**
     * Throws the unchecked ConfigurationException when the path is missing, is not a directory or
     * cannot be read.
     */
    private void _checkPatchesDir(File patchesDir) {
        if (!patchesDir.exists() || !patchesDir.isDirectory() ||
            !patchesDir.canRead()) {

            throw new ConfigurationException(
                "Cannot read patch directory: " + patchesDir);
        }
    }

    private void _filterByVersion(
        final SortedSet<Patch> patchSet, String version) {

        // A null build number disables filtering, leaving every status as loaded.
        if (version == null) {
            return;
        }

        for (Patch patch : patchSet) {
            // Statuses are changed in place on the set's elements; for example, a patch for
            // product version "7310" under build "7320" becomes WRONG_VERSION with the message
            // "requires version 7310".
            if ((patch.getStatus() == PatchStatus.INSTALLABLE) &&
                !version.equals(patch.getProductVersion())) {

                patch.setStatus(PatchStatus.WRONG_VERSION);
                patch.setStatusMessage(
                    "requires version " + patch.getProductVersion());
            }
        }
    }

    /**
     * Reads five fixed JSON entries from the patch ZIP, and an IOException becomes a
     * PatchCreationException with the same message.
     */
    private Patch _getPatchByJSONFile(String patchFilePath) {
        ZipUtil zipUtil = ServiceRegistry.getZipUtilService();

        String documentationJsonFileContent;
        String checksumsJsonFileContent;
        String renamesJsonFileContent;
        String newFilesJsonFileContent;
        String newArchivesJsonFileContent;

        try {
            documentationJsonFileContent = zipUtil.getFileContentInZIP(
                patchFilePath, "fixpack_documentation.json");
            checksumsJsonFileContent = zipUtil.getFileContentInZIP(
                patchFilePath, "checksums.json");
            renamesJsonFileContent = zipUtil.getFileContentInZIP(
                patchFilePath, "renames.json");
            newFilesJsonFileContent = zipUtil.getFileContentInZIP(
                patchFilePath, "new_files.json");
            newArchivesJsonFileContent = zipUtil.getFileContentInZIP(
                patchFilePath, "new_archives.json");
        }
        catch (IOException ioe) {
            throw new PatchCreationException(ioe.getMessage());
        }

        // A null from getFileContentInZIP counts as a missing entry, so a ZIP lacking any of the
        // five files is rejected as invalid.
        if ((documentationJsonFileContent == null) ||
            (checksumsJsonFileContent == null) ||
            (renamesJsonFileContent == null) ||
            (newFilesJsonFileContent == null) ||
            (newArchivesJsonFileContent == null)) {

            throw new PatchCreationException(
                "Invalid patch file - " + patchFilePath);
        }

        JSONParser parser = new JSONParser();
        Map<String, Object> documentationData =
            parser.parseDocumentation(documentationJsonFileContent);
        List<FileChecksum> checksumData =
            parser.parseChecksum(checksumsJsonFileContent);
        List<RenamesListEntry> renamesData =
            parser.parseRenamesListDocumentation(renamesJsonFileContent);
        List<String> newFilesList =
            parser.parseNewFiles(newFilesJsonFileContent);
        List<String> newArchivesList =
            parser.parseNewArchives(newArchivesJsonFileContent);

        // The map starts as a copy of the documentation fields. It then gains the parsed
        // checksums, renames, new-file and new-archive lists and the ZIP path under fixed keys for
        // PatchFactory.createPatch.
        Map<String, Object> data = new HashMap<>(documentationData);

        data.putAll(documentationData);
        data.put("file-checksums", checksumData);
        data.put("zip-path", patchFilePath);
        data.put("renames_list", renamesData);
        data.put("new_files_list", newFilesList);
        data.put("new_archives_list", newArchivesList);

        PatchFactory pf = new PatchFactory();

        return pf.createPatch(data);
    }

    private Patch _loadPatch(String patchFilePath) {
        return _getPatchByJSONFile(patchFilePath);
    }

    private SortedSet<Patch> _loadPatches(List<File> patchFileList) {
        // A TreeSet keeps only one of any patches the comparator ranks equal, and iterates in rank
        // order.
        SortedSet<Patch> patches =
            new TreeSet<>(new PatchRankComparator());

        // An exception while loading any one file aborts the whole listing.
        for (File patchFile : patchFileList) {
            Patch patch = _loadPatch(patchFile.getAbsolutePath());

            patches.add(patch);
        }

        return patches;
    }

    private void _verifyPatchMinPTVersion(
        Set<Patch> patchSet, PatchingToolProduct ptProduct) {

        Integer currentVersion = ptProduct.getVersion();

        for (Patch patch : patchSet) {
            Integer minRequired = patch.getPatchingToolVersion();

            // Both values are Integer and are unboxed here, so a null on either side throws
            // NullPointerException. For example, tool version 20 and a patch needing 21 throws
            // PatchingToolIsOutDatedException.
            if (minRequired > currentVersion) {
                _log.debug(
                    "Patch " + patch.getId() +
                    " requires patching-tool version " + minRequired +
                    ", running Patching Tool is stopped.");

                throw new PatchingToolIsOutDatedException(
                    "'" + patch.getId() +
                    "' is incompatible with Patching Tool version " +
                    ptProduct.getDisplayName() + ". " +
                    patch.getIncompatiblePatchingToolVersionMessage());
            }
        }
    }

    private static Logger _log = LogManager.getLogger(PatchProvider.class);

    /**
     * Used only by verifyPatches.
     */
    private final VerifierService _verifierService;
}
