/*
 * Implements the store command. It either lists, shows or deletes named stores, or saves the
 * installed patches' source and diff files into a named store folder together with the patch names
 * and fixed issue ids. runStore reads the option and the store name from the parameters, then
 * dispatches. ADD and UPDATE load, validate, sort and install the patches from the patches folder;
 * storePatchFiles then copies their files and writePatchMetadata writes the two text files. The
 * parsed name is held in a static field that the later steps read.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.FixPack;
import com.liferay.tools.patching.InvalidStoreNameException;
import com.liferay.tools.patching.InvalidStoreOptionException;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.ParameterException;
import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.ToolException;
import com.liferay.tools.patching.comparator.ActionOrderComparator;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.file.PatchEntry;
import com.liferay.tools.patching.file.PatchResolver;
import com.liferay.tools.patching.file.ProgressPrinter;
import com.liferay.tools.patching.file.StoreUtil;
import com.liferay.tools.patching.util.EnumUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import lombok.SneakyThrows;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

/**
 * Command class for the store command.
 *
 */
public class StoreCommand implements Command {

	private static Logger logger = Logger.getLogger(StoreCommand.class);
	/**
	 * Store name from the most recent parse; it is static, so every call shares it and each
	 * runStore given an option overwrites it.
	 */
	private static String name;
	
	/**
	 * Returns 0 on success. The error codes are 1 when there is nothing stored to list, 2 for an
	 * unknown option or a missing name, 3 for an invalid name, 4 when ADD finds the store already
	 * exists, 5 when an installable patch lacks source, 6 when INFO hits an I/O error and 7 when
	 * RM finds no store.
	 */
	public static int runStore(com.liferay.tools.patching.Command options, boolean silent) {
		StoreUtil.ensureStoreFolder();
		// With no parameters the command only prints the stored patch levels.
		if(options.getParameters() == null || options.getParameters().length == 0) {
			try {
				StoreUtil.printPatchLevels();
				return 0;
			} catch (ToolException e) {
				logger.error("Could not find any stored information in: " + PatchingConfig.getStorePath());
				logger.info("Please run 'help store' command for the usage.");
				return 1;
			}
		}
		
		// Parse the store option and validate the store name
		StoreOption option = null;
		// The first parameter picks the option and the second is the store name; any exception
		// here, including the ones thrown deliberately below, ends in the usage hint and code 2.
		try {
			String[] args = options.getParameters();
			if (args != null && args.length > 0) {
				option = EnumUtil.getEnumFromString(StoreOption.class, args[0]);
				if (option == null) {
					logger.error("The option for the store command '" + args[0] + "' is invalid.");
					throw new InvalidStoreOptionException();
				} else if (args.length == 1) {
					logger.error("Insufficient arguments for the '" +  args[0] + "' command.");
					throw new ParameterException();
				} else if (! StoreUtil.validateStoreName(args[1], silent)) {
					throw new InvalidStoreNameException();
				} else {
					name = args[1];
				}
			}
		} catch (Exception e) {
			logger.info("Please run 'help store' command for the usage.");
			return 2;
		}
		
		if(!StoreUtil.validateStoreName(name, silent)) {
			return 3;
		}
		
		int result = 0;
		String storePath = StoreUtil.getStorePath(name);
		
		// Follow the required action
		switch(option) {
			// If the store folder does not exist yet, ADD falls through into UPDATE and shares its
			// storing steps; only an existing folder stops ADD.
			case ADD:
				if(FileUtil.isDirectoryPath(storePath)) {
					logger.error("The store name '" + name + "' already exists.");
					result = 4;
					break;
				}
			case UPDATE:
				PatchConfig config = PatchUtils.getConfig();
				
				// Load the patches from the patches folder
				FixPack[] newPatches = PatchResolver.loadPatchDirectory(PatchingConfig.getPatchesFolderPath(), config);
				// Sorting by version decides which patch's copy of a shared file ends up in the
				// store in storePatchFiles.
				newPatches = PatchResolver.validatePatches(newPatches);
				newPatches = PatchResolver.sortByVersion(newPatches);
				
				ArrayList withoutSource = findPatchesWithoutSource(newPatches);		
				// Every patch needs its source for storing; if any lacks it, nothing is installed
				// or written and the missing names are logged.
				if(!withoutSource.isEmpty()) {
					logger.error("Source code is not available for the following installable patches: ");
					for(int i = 0; i < withoutSource.size(); i++) {
						logger.error("  * " + ((FixPack)withoutSource.get(i)).getName());
					}
					
					result = 5;
					break;
				}
				
				PatchResolver.installPatches(newPatches);
				// Files are copied before the metadata is written because storePatchFiles first
				// deletes and then refills the store path.
				storePatchFiles(storePath, newPatches);
				writePatchMetadata(storePath, newPatches);
				if(!name.equals("_current")) {
					logger.info("Current patch level is stored as '" + name + "'.");
				}
				break;
			case INFO:
				try {
					StoreUtil.showStoreInfo(name);
				} catch (IOException e) {
					result = 6;
					break;
				}
				
				break;
			case RM:
				try {
					StoreUtil.deleteStore(name);
				} catch (FileNotFoundException e) {
					result = 7;
					break;
				}
				
				break;
			default:
		}
		
		return result;
		
	}
	
	@Override
	public final int execute(com.liferay.tools.patching.Command options) {
		return runStore(options, false);
	}
	
	/**
	 * Collects, in input order, the patches whose source is not available; an empty list means all
	 * of them can be stored.
	 */
	private static ArrayList findPatchesWithoutSource(FixPack[] newPatches) {
		ArrayList withoutSource = new ArrayList();
		for(FixPack patch : newPatches) {
			if(!patch.isSourceAvailable()) {
				withoutSource.add(patch);
			}
		}
		
		return withoutSource;
	}

	/**
	 * Writes the fixed issues and the names of the patches to the store
	 * directory.
	 * 
	 * @param storePath the path of the store
	 * @param newPatches the stored patches
	 */
	@SneakyThrows
	private static void writePatchMetadata(String storePath, FixPack[] newPatches) {
		// Both files hold comma-separated lists. For patch A fixing X and Y, then patch B fixing
		// Z, patch-names.txt gets "A,B" and fixed-issues.txt gets "X,Y,Z". The trailing comma is
		// dropped below; with no patches or no issues the file gets an empty string.
		StringBuilder builder = new StringBuilder();
		StringBuilder nameBuilder = new StringBuilder(newPatches.length << 1);
		for (FixPack patch : newPatches) {
			String[] fixIds = patch.getFixedIssues();
			nameBuilder.append(patch.getName());
			nameBuilder.append(",");
			for (int i = 0; i < fixIds.length; ++i) {
				builder.append(fixIds[i]);
				builder.append(",");
			}
		}

		if (nameBuilder.length() > 0)
			nameBuilder.deleteCharAt(nameBuilder.length() - 1);

		if (builder.length() > 0)
			builder.deleteCharAt(builder.length() - 1);

		TFile fixedIssues = new PTFile(PatchUtils.getStoreDirectory(storePath) + "/"
				+ "fixed-issues.txt").getFile();
		TFile patchNames = new PTFile(PatchUtils.getStoreDirectory(storePath)
				+ "/" + "patch-names.txt").getFile();
		FileUtil.writeString(fixedIssues, builder.toString());
		FileUtil.writeString(patchNames, nameBuilder.toString());
	}
	
	/**
	 * Stores the files from the fix pack source folders in the store directory.
	 * 
	 * @param storePath the path of the store
	 * @param patches the patches to be stored
	 */
	@SneakyThrows
	private static void storePatchFiles(String storePath, FixPack[] patches) {
		// Build list of files that need to be copied
		Map<String, PatchEntry> copyMap = new HashMap<>();
		// Every source and diff file goes into copyMap first. Plain source files and diffs are
		// keyed by their relative name, so when several patches carry the same file the later
		// patch in the array replaces the earlier entry. Append and remove entries put the patch
		// id into the key, so each patch keeps its own entry.
		for(FixPack patch : patches) {
			// Find out what source files there are and map the source filename
			// to the fixpack name

			List files = patch.listAllFiles("src");

			for(Iterator iter = files.iterator(); iter.hasNext(); ) {
				String fileName = (String) iter.next();
				TFile sourceFile = null;
				boolean append = false, remove = false;
				
				// Files under properties or indexes are resolved without the src/ prefix; a path
				// containing "/remove." makes a remove entry, and any other path there makes an
				// append entry.
				boolean prop = fileName.startsWith("properties") || fileName.startsWith("indexes");
				if(prop) {
					sourceFile = patch.resolveFile(fileName);
					if(fileName.contains("/remove.")) {
						remove = true;
					} else {
						append = true;
					}
				}

				if(append) {
					copyMap.put("~append#" + patch.getId() + "#" + fileName, new PatchEntry(
							sourceFile, null, patch, fileName, true, false, false));
				} else if(remove) {
					copyMap.put("~remove#" + patch.getId() + "#" + fileName, new PatchEntry(
							sourceFile, null, patch, fileName, false, true, false));
				} else {
					TFile targetFile = patch.resolveFile("src/" + fileName);
					copyMap.put(fileName, new PatchEntry(targetFile, null, patch, fileName, false, false, false));
				}
			}
			
			for(Iterator iter = patch.getDiffFiles().iterator(); iter.hasNext(); ) {
				String fileName = (String)iter.next();
				TFile targetFile = patch.resolveFile("diff/" + 
						fileName);
				// The .diff suffix keeps a diff from colliding with a source file of the same
				// name.
				copyMap.put(fileName + ".diff", 
						new PatchEntry(targetFile, null, patch, fileName, false, false, false));
			}
		}

		TreeSet sortedEntries = new TreeSet(new ActionOrderComparator());
		sortedEntries.addAll(copyMap.keySet());
		logger.info("Initializing: " + StringUtil.getLastFolderName(PatchUtils.getStoreDirectory(storePath)));
		// The old store folder is deleted first, so the store holds only this run's files.
		FileUtil.deletePath(storePath);
		logger.debug("Storing files to: " + storePath);
		boolean append = false;
		ProgressPrinter.start("Storing patches: ", sortedEntries.size());
		
		// Each key is ticked once, whether it is stored or skipped, so the tick count matches the
		// total passed to start.
		for(Iterator iterator = sortedEntries.iterator(); iterator.hasNext(); ) {
			String fileName = (String) iterator.next();
			append = false;
			PatchEntry patchEntry = copyMap.get(fileName);
			// The file name is what follows the last '#', so "~append#7#indexes/a.properties"
			// becomes "indexes/a.properties". Only append keys set the flag, so remove entries are
			// copied like ordinary files.
			if(fileName.contains("~append#")) {
				fileName = fileName.substring(fileName.lastIndexOf("#") + 1);
				append = true;
			} else if(fileName.contains("~remove#")) {
				fileName = fileName.substring(fileName.lastIndexOf("#") + 1);
			}

			TFile sourceFile = patchEntry.getTarget();
			// Missing sources are files deleted by the patch, so they are
			// not stored
			if(sourceFile != null && sourceFile.exists()) {
				// The target keeps the source's path inside its enclosing archive, placed under
				// the store directory.
				TFile targetFile = new PTFile(PatchUtils.getStoreDirectory(storePath) + "/"
						+ sourceFile.getEnclEntryName()).getFile();
				if(!targetFile.getParentFile().exists()) {
					targetFile.getParentFile().mkdirs();
				}

				// Appended content builds up patch by patch in sorted order, and the first append
				// creates an empty file to append to.
				if(append) {
					TFile destinationFile = new PTFile(targetFile).getFile();
					// already stored index and language files are not appended again
					if(destinationFile.exists()) {
						String fName = sourceFile.getName();
						boolean skipAppend = fName.equals("add.indexes.properties") || fName.equals("Language.properties");
						if(!skipAppend) {
							FileUtil.appendPatchContent(sourceFile, targetFile);
						}
					} else {
						destinationFile.createNewFile();
						FileUtil.appendPatchContent(sourceFile, targetFile);
					}
				} else {
					FileUtil.copyFileOrDir(sourceFile, targetFile);
				}

				ProgressPrinter.tick();
			} else {
				ProgressPrinter.tick();
				logger.debug("Deleted file: " + fileName + " won't be stored");
			}
		}

		ProgressPrinter.finish();
	}
}
