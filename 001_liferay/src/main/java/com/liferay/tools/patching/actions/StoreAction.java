/*
 * Implements the store command, which saves the current patch level to a named folder and can
 * list, show or delete saved stores. With no parameters it lists the existing stores. Otherwise
 * processArguments reads the sub-command and the folder name, and store() then runs that branch.
 * It must run first, because it sets the static _storeFolderName that every later branch reads.
 * Add and update gather the installable patches, refuse if any lacks source, verify them, and
 * rebuild the store folder from the patch files before writing two summary files.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.InvalidStoreNameException;
import com.liferay.tools.patching.InvalidStoreOptionException;
import com.liferay.tools.patching.ParameterException;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatchFileStructureException;
import com.liferay.tools.patching.StoreFolderNotFoundException;
import com.liferay.tools.patching.comparator.InstallFileComparator;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.EnumUtil;
import com.liferay.tools.patching.util.FileInfo;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StoreUtil;
import com.liferay.tools.patching.util.StringUtil;

import de.schlichtherle.io.File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class StoreAction implements PatchingAction {

    /**
     * Returns a status code: 0 on success, 1 when listing finds no store folder, 2 for a bad
     * option or argument count, 3 for a rejected name, 4 when add targets an existing store, 5
     * when a patch has no source, 6 when info fails with an IO error and 7 when rm finds no store;
     * ignoreRestrictions is passed on to store name validation.
     */
    public static int store(Command command, boolean ignoreRestrictions)
        throws Exception {

        // Called before every branch, including the listing branch, so each one runs after the
        // store path has been initialised.
        StoreUtil.initStorePath();

        String[] arguments = command.getParameters();

        if ((arguments == null) || (arguments.length == 0)) {
            try {
                StoreUtil.listStores();
            }
            catch (StoreFolderNotFoundException sfnfe) {
                _log.error(
                    "Could not find any stored information in: " +
                        Configuration.getStorePath());

                _log.info("Please run 'help store' command for the usage.");

                return 1;
            }

            return 0;
        }

        SubCommands subCommand;

        // processArguments logs its own reason before throwing; any exception it raises, including
        // IO or interruption, collapses to status 2 here.
        try {
            subCommand = processArguments(command, ignoreRestrictions);
        }
        catch (Exception e) {
            _log.info("Please run 'help store' command for the usage.");

            return 2;
        }

        if (!StoreUtil.isValidStoreFolderName(
            _storeFolderName, ignoreRestrictions)) {

            return 3;
        }

        int status = 0;

        String storeFolderPath = StoreUtil.getStorePath(_storeFolderName);

        switch (subCommand) {
            // A new store fails with status 4 if its folder already exists; otherwise control
            // falls through into the update branch.
            case ADD:
                if (FileUtil.folderExists(storeFolderPath)) {
                    _log.error(
                        "The store name '" + _storeFolderName +
                            "' already " + "exists.");

                    return 4;
                }

                // a new store is filled the same way as an update
            case UPDATE:
                Product product = ProductUtil.getProduct();

                Patch[] patches = PatchUtil.getInstallablePatches(
                    PatchUtil.getPatchList(
                        PatchUtil.getAvailablePatches(
                            Configuration.getPatchesFolder(), product),
                        null));

                ArrayList<Patch> patchesWithoutSource =
                    getPatchesWithNoSource(patches);

                // getPatchesWithNoSource never returns null, so in practice only the emptiness
                // test decides whether the store is refused.
                if ((patchesWithoutSource != null) &&
                    !patchesWithoutSource.isEmpty()) {

                    _log.error(
                        "Source code is not available for the following " +
                            "installable patches: ");

                    for (int i = 0; i < patchesWithoutSource.size(); i++) {
                        _log.error("  * " + patchesWithoutSource.get(i).getName());
                    }

                    status = 5;

                    return status;
                }

                // Source and verification checks both run before storePatches, so the existing
                // store folder is deleted only after they have passed.
                PatchUtil.verifyPatches(patches);

                storePatches(storeFolderPath, patches);
                // Must follow storePatches, which recursively deletes the store folder first;
                // written earlier, these two files would be erased.
                storeDocumentation(storeFolderPath, patches);

                // The reserved name _current is written silently, without the confirmation
                // message.
                if (!_storeFolderName.equals("_current")) {

                    _log.info(
                        "Current patch level is stored as '" +
                            _storeFolderName + "'.");
                }
                break;
            case INFO:
                try {
                    // Only IOException maps to status 6; any other exception propagates to the
                    // caller.
                    StoreUtil.displayStoreInformation(_storeFolderName);
                }
                catch (IOException ioe) {
                    status = 6;
                }
                break;
            case RM:
                try {
                    // Only FileNotFoundException maps to status 7; any other exception propagates
                    // to the caller.
                    StoreUtil.deleteStore(_storeFolderName);
                }
                catch (FileNotFoundException fnfe) {
                    status = 7;
                }
                break;
            default:
                break;
        }

        return status;
    }

    /**
     * This method initiates the respective operation associated with the
     * store action.
     *
     * @param command is the command object returned from the CliParser
     * @throws Exception
     * @return action status
     */
    public int run(Command command)
        throws Exception {

        // Runs with name restrictions enforced, since ignoreRestrictions is false.
        return store(command, false);
    }

    /**
     * The first command parameter is matched against these constant names by
     * EnumUtil.getEnumFromString.
     */
    protected enum SubCommands {
        ADD, INFO, RM, UPDATE
    }

    /**
     * Keeps the input order and returns an empty list when every patch has source; a null array
     * would fail at the loop.
     */
    protected static ArrayList<Patch> getPatchesWithNoSource(Patch[] patches) {
        ArrayList<Patch> patchesWithoutSrc = new ArrayList<Patch>();

        for (Patch patch : patches) {
            if (!patch.isSourceAvailable()) {
                patchesWithoutSrc.add(patch);
            }
        }

        return patchesWithoutSrc;
    }

    /**
     * Checks the option, then the argument count, then the name, and saves the name in
     * _storeFolderName as a side effect. For example, "add" alone gives ADD and then throws
     * ParameterException. Null or empty arguments return null without touching the field.
     * Parameters after the second are ignored.
     */
    protected static SubCommands processArguments(
        Command command, boolean ignoreRestrictions)
        throws InvalidStoreOptionException, ParameterException,
               InterruptedException, IOException, InvalidStoreNameException {

        String[] arguments = command.getParameters();

        SubCommands subCommand = null;

        if (arguments != null) {
            if (arguments.length > 0) {
                subCommand = EnumUtil.getEnumFromString(
                    SubCommands.class, arguments[0]);

                if (subCommand == null) {
                    _log.error(
                        "The option for the store command '" + arguments[0] +
                            "' is invalid.");

                    throw new InvalidStoreOptionException();
                }

                if (arguments.length == 1) {
                    _log.error(
                        "Insufficient arguments for the '" + arguments[0] +
                            "' command.");

                    throw new ParameterException();
                }

                if (!StoreUtil.isValidStoreFolderName(
                    arguments[1], ignoreRestrictions)) {

                    throw new InvalidStoreNameException();
                }

                _storeFolderName = arguments[1];
            }
        }

        return subCommand;
    }

    /**
     * Writes the patch names and the fixed issues as comma-separated lists, with the trailing
     * comma removed. For example, patch A fixing X and Y plus patch B fixing nothing gives "A,B"
     * and "X,Y". An empty patch array writes both files empty. The capacity argument only sizes
     * the builder.
     */
    protected static void storeDocumentation(String storePath, Patch[] patches)
        throws IOException {

        StringBuilder issues = new StringBuilder();

        StringBuilder patchNames = new StringBuilder(patches.length * 2);

        for (Patch patch : patches) {
            String[] fixedIssues = patch.getFixedIssues();

            patchNames.append(patch.getName());
            patchNames.append(",");

            for (int i = 0; i < fixedIssues.length; i++) {
                issues.append(fixedIssues[i]);

                issues.append(",");
            }
        }

        if (patchNames.length() > 0) {
            patchNames.deleteCharAt(patchNames.length() - 1);
        }

        if (issues.length() > 0) {
            issues.deleteCharAt(issues.length() - 1);
        }

        // The store path is normalised to forward slashes before "/" is appended, so both file
        // paths use one separator style.
        File storeFixedIssuesFile = new File(StringUtil.pathNormalizeToUnix(
            storePath) + "/" + "fixed-issues.txt");

        File storePatchNamesFile = new File(StringUtil.pathNormalizeToUnix(
            storePath) + "/" + "patch-names.txt");

        FileUtil.write(storeFixedIssuesFile, issues.toString());
        FileUtil.write(storePatchNamesFile, patchNames.toString());
    }

    /**
     * Expands the patches into a map of files, sorts the keys with InstallFileComparator, wipes
     * the store folder and copies or appends each file. The sort order matters for appended
     * fragments, because they accumulate in that order. The progress counter advances once per
     * key, including skipped ones, so it reaches the total passed to initPercentage.
     */
    protected static void storePatches(String storePath, Patch[] patches)
        throws Exception {

        Map<String, FileInfo> filesToStore = _getFilesToStore(patches);

        TreeSet<String> files = new TreeSet<String>(new InstallFileComparator());

        files.addAll(filesToStore.keySet());

        _log.info(
            "Initializing: " +
                StringUtil.replaceDoubleSlashesWithSlahes(
                    StringUtil.pathNormalizeToUnix(storePath)));

        FileUtil.deleteRecursively(storePath);

        _log.debug("Storing files to: " + storePath);

        OutputUtil.initPercentage("Storing patches: ", files.size());

        for (String filename : files) {
            boolean appending = false;
            boolean removing = false;

            FileInfo entry = filesToStore.get(filename);

            // Append and remove keys have the form "~append#<manifestId>#<path>". Taking the text
            // after the last '#' recovers the path; for example,
            // "~append#12#properties/x.properties" becomes "properties/x.properties".
            if (filename.contains("~append#")) {
                filename = filename.substring(filename.lastIndexOf("#") + 1);

                appending = true;
            }
            else if (filename.contains("~remove#")) {
                filename = filename.substring(filename.lastIndexOf("#") + 1);

                removing = true;
            }

            File patchedFile = entry.getPatchFile();

            // A missing or absent patch file is counted for progress but not stored.
            if ((patchedFile == null) || !patchedFile.exists()) {
                OutputUtil.add();

                _log.debug("Deleted file: " + filename + " won't be stored");

                continue;
            }

            // The destination mirrors the file's entry path within its enclosing archive, rebased
            // under the store folder.
            File fileToStore = new File(
                StringUtil.pathNormalizeToUnix(storePath) + "/" +
                    patchedFile.getEnclEntryName());

            if (!fileToStore.getParentFile().exists()) {
                fileToStore.getParentFile().mkdirs();
            }

            if (appending) {
                File storedFile = new File(fileToStore);

                // For add.indexes.properties and Language.properties, only the first fragment in
                // sorted order is kept; later ones are skipped. Fragments for any other name
                // accumulate in the same stored file.
                if (storedFile.exists()) {
                    if (!_isDuplicatePropFile(patchedFile.getName())) {
                        FileUtil.appendFile(
                            patchedFile, fileToStore, filename);
                    }
                }
                else {
                    storedFile.createNewFile();

                    FileUtil.appendFile(
                        patchedFile, fileToStore, filename);
                }
            }
            else if (removing) {
                FileUtil.copy(patchedFile, fileToStore);
            }
            else {
                FileUtil.copy(patchedFile, fileToStore);
            }

            OutputUtil.add();
        }

        OutputUtil.ready();
    }

    /**
     * Builds the map of files to store from each patch's "src" listing and its diff files. Plain
     * source files are keyed by path alone, so a later patch in the array replaces an earlier one
     * with the same path. Append and remove fragments include the manifest id in their key, so
     * each patch's fragment is kept separately.
     */
    private static Map<String, FileInfo> _getFilesToStore(Patch[] patches)
        throws ConfigurationException, PatchFileStructureException {

        Map<String, FileInfo> filesToStore = new HashMap<String, FileInfo>();

        for (Patch patch : patches) {
            List<String> fileList = patch.getFiles("src");

            for (String filename : fileList) {
                File patchedFile = null;

                // Paths under properties or indexes are fragments: those containing "/remove." are
                // removal fragments and all others are appended. For example,
                // "properties/a/remove.properties" is a removal and "indexes/a.properties" is
                // appended. These are fetched by their listed path, while plain files are fetched
                // under "src/".
                boolean modifying =
                    filename.startsWith("properties") ||
                        filename.startsWith("indexes");

                boolean appending = false;
                boolean removing = false;

                if (modifying) {
                    if (filename.contains("/remove.")) {
                        removing = true;
                    }
                    else {
                        appending = true;
                    }

                    patchedFile = patch.getFile(filename);
                }

                if (appending) {
                    filesToStore.put(
                        "~append#" + patch.getManifestId() + "#" + filename,

                        new FileInfo(
                            patchedFile, null, patch, filename, true, false,
                            false));
                }
                else if (removing) {
                    filesToStore.put(
                        "~remove#" + patch.getManifestId() + "#" + filename,

                        new FileInfo(
                            patchedFile, null, patch, filename, false, true,
                            false));
                }
                else {
                    patchedFile = patch.getFile("src/" + filename);

                    FileInfo fileInfo = new FileInfo(
                        patchedFile, null, patch, filename, false, false, false);

                    filesToStore.put(filename, fileInfo);
                }
            }

            // Diff files are read from "diff/" and keyed with a ".diff" suffix, so a diff and a
            // source file with the same path get separate entries.
            for (String filename : patch.getDiffFiles()) {
                File patchDiffFile = patch.getFile("diff/" + filename);

                filesToStore.put(
                    filename + ".diff", new FileInfo(
                        patchDiffFile, null, patch, filename, false, false,
                        false));
            }
        }

        return filesToStore;
    }

    /**
     * Returns true only for these two exact file names.
     */
    private static boolean _isDuplicatePropFile(String fileName) {
        if (!fileName.equals("add.indexes.properties") &&
            !fileName.equals("Language.properties")) {

            return false;
        }

        return true;
    }

    private static Logger _log = Logger.getLogger(StoreAction.class);

    /**
     * Set by processArguments and read by store(), and shared by all calls because it is static.
     */
    private static String _storeFolderName;
}
