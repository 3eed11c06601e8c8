/*
 * Stores the installable patches of the configured patches folder under a named folder of the
 * store path, and shows, lists or deletes such stores. store() parses the command through
 * processArguments(), which records the chosen name in the shared static _storeFolderName that
 * store() then reads, so the parse must come before the name is used. For ADD and UPDATE,
 * _getFilesToStore() maps the patches' files to keys, storePatches() writes them into a freshly
 * emptied folder, and storeDocumentation() writes the patch names and fixed issues next to them.
 * Each failure returns its own nonzero code.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.InvalidStoreNameException;
import com.liferay.tools.patching.InvalidStoreOptionException;
import com.liferay.tools.patching.PTFile;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

/**
 * <p>
 * The StoreAction handles the 'store' commands that involves the management of
 * the patches under various store names.
 * This class contains operations like add, remove operations for storing the
 * patches along with the information about issues that been fixed by those
 * patches.
 * </p>
 * 
 * @see com.liferay.tools.patching.Command
 *
 */
public class StoreAction implements PatchingAction {

	/**
	 * Return codes: 0 success or listing, 1 no store folder to list, 2 bad arguments, 3 invalid
	 * name, 4 ADD on an existing store, 5 patches without source, 6 INFO read failure, 7 RM of a
	 * missing store. When ignoreRestrictions is true, it is passed to the name checks, and those
	 * checks decide what it lets through.
	 */
	public static int store(Command command, boolean ignoreRestrictions)
		throws Exception {

		StoreUtil.initStorePath();

		String[] arguments = command.getParameters();
		// With no parameters the command only lists the existing stores.
		if ((arguments == null) || (arguments.length == 0)) {
			try {
				StoreUtil.listStores();
			}
			catch (StoreFolderNotFoundException sfnfe) {
				_log.error(
					"Could not find any stored information in: " +
						Configuration.getStorePath());

				_log.info(
					"Please run 'help store' command for the usage.");

				return 1;
			}

			return 0;
		}

		SubCommands subCommand;

		try {
			// Any parsing failure has already been logged inside processArguments, so only the
			// usage hint is added here.
			subCommand = processArguments(command, ignoreRestrictions);
		}
		catch(Exception e) {
			_log.info(
				"Please run 'help store' command for the usage.");

			return 2;
		}

		// The name is checked again here, on the static field set by processArguments rather than
		// on the raw argument.
		if (!StoreUtil.isValidStoreFolderName(_storeFolderName, ignoreRestrictions)) {
			return 3;
		}

		String storeFolderPath = StoreUtil.getStorePath(_storeFolderName);

		switch (subCommand) {
			// ADD has no break, so after confirming the folder is new it continues into the UPDATE
			// steps, which create the store.
			case ADD:
				if (FileUtil.folderExists(storeFolderPath)) {
					_log.error(
						"The store name '" + _storeFolderName + "' already " +
							"exists.");

					return 4;
				}
			case UPDATE:
				Product product = ProductUtil.getProduct();

				// Only patches with source can be stored; if even one lacks it, nothing is
				// written.
				Patch[] patches = PatchUtil.getInstallablePatches(PatchUtil.getPatchList(PatchUtil.getAvailablePatches(
						Configuration.getPatchesFolder(), product)));

				ArrayList<Patch> patchesWithoutSource =
					getPatchesWithNoSource(patches);

				if (!patchesWithoutSource.isEmpty()) {
					_log.error(
						"Source code is not available for the following " +
							"installable patches: ");

					for (int i = 0; i < patchesWithoutSource.size(); i++) {
						_log.error("  * " + patchesWithoutSource.get(i).getName());
					}

					return 5;
				}

				// Verification runs before storePatches, which first deletes the store folder, so
				// a verification exception leaves the existing store untouched.
				PatchUtil.verifyPatches(patches);

				storePatches(storeFolderPath, patches);

				storeDocumentation(storeFolderPath, patches);

				// The "_current" name is passed through without the success message.
				if (!_storeFolderName.equals("_current")) {
					_log.info(
						"Current patch level is stored as '" + _storeFolderName +
							"'.");
				}

				break;

			case INFO:
				try {
					StoreUtil.displayStoreInformation(_storeFolderName);
				}
				catch (IOException ioe) {
					return 6;
				}

				break;

			case RM:
				try {
					StoreUtil.deleteStore(_storeFolderName);
				}
				catch (FileNotFoundException fnfe) {
					return 7;
				}

				break;
		}

		return 0;
	}

	@Override
	public int run(Command command) throws Exception {
		return store(command, false);
	}

	/**
	 * Keeps the input order, and returns an empty list for an empty array.
	 */
	protected static ArrayList<Patch> getPatchesWithNoSource(
			Patch[] patches) {

		ArrayList<Patch> patchesWithoutSrc = new ArrayList<Patch>();

		for (Patch patch : patches) {
			if (!patch.isSourceAvailable()) {
				patchesWithoutSrc.add(patch);
			}
		}

		return patchesWithoutSrc;

	}

	/**
	 * Identifies the sub command executed in the Store Action to
	 * add, update, show or remove patches managed under various
	 * store names.
	 * 
	 * @see java.lang.Enum
	 *
	 */
	protected enum SubCommands {
		ADD,
		INFO,
		RM,
		UPDATE
	}

	/**
	 * Returns null when there are no parameters; store() never reaches this call in that case.
	 * Otherwise the first parameter must name a SubCommands constant and a second parameter, the
	 * store name, must follow, or a logged exception is thrown.
	 */
	protected static SubCommands processArguments(
			Command command, boolean ignoreRestrictions)
		throws InvalidStoreOptionException, ParameterException,
			InterruptedException, IOException, InvalidStoreNameException {
		String[] arguments = command.getParameters();

		SubCommands subCommand = null;

		if ((arguments != null) && (arguments.length > 0)) {

			subCommand =
				EnumUtil.getEnumFromString(SubCommands.class, arguments[0]);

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

			if (!StoreUtil.isValidStoreFolderName(arguments[1], ignoreRestrictions)) {
				throw new InvalidStoreNameException();
			}

			// Sets the static field that store() reads afterwards.
			_storeFolderName = arguments[1];
		}

		return subCommand;
	}

	/**
	 * Builds two comma-joined lists and removes the trailing comma. Patches A (issues X, Y) and B
	 * (issue Z) give "A,B" in patch-names.txt and "X,Y,Z" in fixed-issues.txt. An empty array
	 * writes two empty files.
	 */
	protected static void storeDocumentation(String storePath, Patch[] patches)
		throws IOException {

		StringBuilder issues = new StringBuilder();
		StringBuilder patchNames = new StringBuilder(patches.length*2);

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

		TFile storeFixedIssuesFile = new PTFile(
			StringUtil.pathNormalizeToUnix(storePath) + "/" +
			"fixed-issues.txt").getFile();

		TFile storePatchNamesFile = new PTFile(
			StringUtil.pathNormalizeToUnix(storePath) + "/" +
			"patch-names.txt").getFile();

		FileUtil.write(storeFixedIssuesFile, issues.toString());

		FileUtil.write(storePatchNamesFile, patchNames.toString());
	}

	/**
	 * Files are handled in the order of InstallFileComparator. Each one is placed at its entry
	 * name inside the patch, under the store folder.
	 */
	protected static void storePatches(String storePath, Patch[] patches)
		throws Exception {

		Map<String, FileInfo> filesToStore = _getFilesToStore(patches);

		// sorting the files to store

		TreeSet<String> files = new TreeSet<String>(new InstallFileComparator());
		files.addAll(filesToStore.keySet());

		_log.info(
			"Initializing: " +
				StringUtil.replaceDoubleSlashesWithSlahes(
					StringUtil.pathNormalizeToUnix(storePath)));

		// The store is rebuilt from scratch, so an UPDATE drops files that no current patch
		// contains.
		FileUtil.deleteRecursively(storePath);

		_log.debug("Storing files to: " + storePath);

		OutputUtil.initPercentage(
			"Storing patches: ", files.size());

		for (String filename : files) {
			boolean appending = false;
			boolean removing = false;

			FileInfo entry = filesToStore.get(filename);

			if (filename.contains("~append#")) {
				// Strips the "~append#<manifestId>#" prefix, for example
				// "~append#7#properties/a.properties" becomes "properties/a.properties".
				filename = filename.substring(filename.lastIndexOf("#") + 1);
				appending = true;
			}
			else if (filename.contains("~remove#")) {
				filename = filename.substring(filename.lastIndexOf("#") + 1);
				removing = true;
			}

			TFile patchedFile = entry.getPatchFile();

			if ((patchedFile != null) && (patchedFile.exists())) {
				TFile fileToStore = new PTFile(
					StringUtil.pathNormalizeToUnix(storePath) + "/" +
						patchedFile.getEnclEntryName()).getFile();

				if (!fileToStore.getParentFile().exists()) {
					fileToStore.getParentFile().mkdirs();
				}

				if (appending) {

					TFile storedFile = new PTFile(fileToStore).getFile();

					// The first patch creates the file. Later patches append to it, except for the
					// two names in _isDuplicatePropFile, which keep only the first patch's
					// content.
					if (storedFile.exists()) {
						if (!_isDuplicatePropFile(patchedFile.getName())) {
							FileUtil.appendFile(patchedFile, fileToStore,
								filename);
						}
					}
					else {
						storedFile.createNewFile();
						FileUtil.appendFile(patchedFile, fileToStore, filename);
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
			else {
				OutputUtil.add();
				_log.debug("Deleted file: "+filename+" won't be stored");
			}
		}

		OutputUtil.ready();
	}

	/**
	 * Only files under "properties" or "indexes" are merge entries. Those whose path contains
	 * "/remove." are removals, and the rest are appends. Merge keys carry the patch's manifest id,
	 * so every patch keeps its own entry. Plain files are keyed by name alone, so a later patch in
	 * the array replaces an earlier one's entry for the same file.
	 */
	private static Map<String, FileInfo> _getFilesToStore(Patch[] patches)
		throws ConfigurationException, PatchFileStructureException {

		Map<String, FileInfo> filesToStore = new HashMap<String, FileInfo>();

		for (Patch patch : patches) {
			List<String> fileList = patch.getFiles("src");

			for (String filename : fileList) {
				TFile patchedFile = null;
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

					// Merge files are looked up by their plain name, while plain files are looked
					// up under "src/".
					patchedFile = patch.getFile(filename);
				}

				if (appending) {
					filesToStore.put(
						"~append#" +
						patch.getManifestId() + "#" + filename,
						new FileInfo(
							patchedFile, null, patch, filename, true, false,
							false));
				}
				else if (removing) {
					filesToStore.put(
						"~remove#" +
						patch.getManifestId() + "#" + filename,
						new FileInfo(
							patchedFile, null, patch, filename, false, true,
							false));
				}
				else {
					patchedFile = patch.getFile("src/" + filename);

					filesToStore.put(
						filename,
						new FileInfo(
							patchedFile, null, patch, filename, false, false,
							false));
				}
			}

			for(String filename : patch.getDiffFiles()) {
				// The ".diff" suffix keeps a diff entry from replacing the plain file of the same
				// name.
				filesToStore.put(
					filename+".diff",
					new FileInfo(
						patch.getFile("diff/" + filename), null, patch, filename, false, false,
						false));
			}
		}

		return filesToStore;
	}

	private static boolean _isDuplicatePropFile(String fileName) {

		if (fileName.equals("add.indexes.properties") ||
				fileName.equals("Language.properties"))  {
			return true;
		}
		return false;
	}

	private static Logger _log = Logger.getLogger(StoreAction.class);

	/**
	 * Shared by all calls; each store() run overwrites it through processArguments.
	 */
	private static String _storeFolderName;
}
