/*
 * Installs fix pack files into an installation and reverts them from a backup folder.
 * buildPatchFileMap turns each fix pack's file list into PatchEntry objects, where the entry's
 * source is the installed file and its target is the fix pack copy. installFiles copies the
 * installed files into the backup and records the backup size and the full file list.
 * overrideFiles then applies the entries in ActionOrderComparator order. revertFolder restores the
 * backed-up files, deletes the files listed in new_files.list and removes the backup folder last,
 * so any failure before that leaves the backup in place.
 */
package com.liferay.tools.patching.engine;

import com.liferay.tools.patching.FixPack;
import com.liferay.tools.patching.InvalidPathException;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.comparator.ActionOrderComparator;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.config.PatchingException;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.file.PatchEntry;
import com.liferay.tools.patching.file.PatchResolver;
import com.liferay.tools.patching.file.ProgressPrinter;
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

import lombok.SneakyThrows;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

/**
 * An abstract patcher responsible for installing patches.
 */
public abstract class AbstractPatcher implements PatchConfig {
	// kept sorted, it is searched with Arrays.binarySearch
	private static String[] specialFiles =
		new String[] {"backup-size.txt", "full_files.list", "new_files.list", "plugin_dependencies.xml"};

	/**
	 * Parsed as an integer by isNewPatchLevel, so it must hold a number.
	 */
	protected String patchLevel;
	/**
	 * Stays true until the first append or remove entry in overrideFiles, so the progress bar is
	 * finished and "Syncing..." is printed at most once per instance.
	 */
	protected boolean syncPending = true;

	protected String[] installedPatches;

	private static Logger log = Logger.getLogger(AbstractPatcher.class);

	@Override
	public String[] getFixedIssues() {
		return new String[0];
	}

	/**
	 * Integer.parseInt throws NumberFormatException for a null or non-numeric level; "7010" gives
	 * true and "6200" gives false; a true result makes overrideFiles skip append and remove
	 * content changes.
	 */
	public final boolean isNewPatchLevel() {
		if (Integer.parseInt( patchLevel)>=7000) {
			return true;
		}
		return false;
	}

	@Override
	@SneakyThrows
	public final void deletePatchLevelArchive() {
		// The path from getPatchLevelBackupPath("") is converted by FileUtil.toPlainFile before
		// the existence check and the recursive delete; a missing archive is left alone without
		// error.
		TFile toDelete = FileUtil.toPlainFile(new TFile(getPatchLevelBackupPath("")));
		if (toDelete.exists()) {
			FileUtil.deleteRecursively(toDelete);
			log.debug("Patch level archive file has been deleted:" + toDelete.getCanOrAbsPath());
		}
	}

	/**
	 * Restores the files saved in the backup folder, deletes the files listed as new
	 * and finally deletes the backup folder.
	 *
	 * @param backupPath the backup folder
	 * @throws IOException
	 */
	public final void revertFolder(
			String reverseFolderPath, String backupPath, PathResolver pathResolver
		) throws IOException, InvalidPathException {

		try {
			TFile backupFolder = new PTFile(backupPath).getFile();

			// With no backup folder there is nothing to revert, so the method returns quietly and
			// skips the new-file deletion too.
			if (!backupFolder.exists()) {
				return;
			}

			if (log.isDebugEnabled()) {
				log.debug(" Reverting folder: '" + reverseFolderPath + "'");
			}

			// The canonical form is the prefix that revertFiles strips from each backup file's
			// canonical path to get the relative path it resolves.
			String basePath = backupFolder.getCanonicalPath();

			revertFiles(basePath, backupFolder, pathResolver);

			deleteNewFiles(pathResolver);

			TFile toDelete = FileUtil.toPlainFile(backupFolder);
			toDelete.rm_r();
		} catch (Exception e) {
			// The exception is only logged at debug level and then rethrown unchanged, so callers
			// still see it.
			log.debug(e, e);
			throw e;
		}
	}

	@SneakyThrows
	protected static String[] readInstalledPatches(String installFolder) {
		String fileName = "patching-installed-patches.txt";

		String[] installedPatches = new String[0];

		String content =
			FileUtil.readFileToString(
				new PTFile(installFolder + "/" + fileName).getFile());
		// The file holds ids separated by single spaces, as written by writeInstalledPatches; null
		// or empty content gives an empty array.
		if (content != null && content.length()>0) {
			installedPatches = content.split(" ");
		}

		return installedPatches;
	}

	@SneakyThrows
	protected final void writeFileSet(
		Set<String> fileSet, String folder, String name) {
		// A null set writes nothing, so no list file is created.
		if (fileSet == null) {
			return;
		}

		TFile file = new PTFile(getBackupFilePath(folder, name)).getFile();

		FileUtil.writeLines(file, fileSet);
	}

	@SneakyThrows
	protected final void installFiles(
		FixPack[] installList, String sourceFolder, Map allFiles, String jdk) {
		PathResolver jdkPathResolver = new Jdk6PathResolver();

		String backupBasePath = null;

		Iterator<PatchEntry> i = allFiles.values().iterator();

		while (i.hasNext()) {
			PatchEntry entry = i.next();
			// New-file and index/property entries get no backup but still advance the progress bar.
			if (entry.isNewFile() || PatchResolver.isIndexPropertyEntry(entry, this)) {
				ProgressPrinter.tick();
				continue;
			}

			TFile targetFile = entry.getSource();

			String relativePath = entry.getName();

			try {
				// In JDK6 mode the backup name follows the lib layout, e.g.
				// "jdk6/GLOBAL_LIB_PATH/a.jar" becomes "lib/global/a.jar".
				if (PatchUtils.isJdk6Mode()) {
					relativePath = jdkPathResolver.resolve(relativePath);
				}
			} catch (PatchingException | InvalidPathException e) {
			}

			TFile backupFile = new TFile(getBackupFilePath(backupBasePath, relativePath));

			// An existing backup is never overwritten, so the first saved copy of a file is the
			// one a revert restores.
			if (!backupFile.exists()) {
				FileUtil.copyFileOrDir(targetFile, backupFile);
			}

			ProgressPrinter.tick();
		}

		TFile backupSizePropFile =
			new PTFile(getBackupFilePath(null, "backup-size.txt")).getFile();

		// The count covers every map entry, including the new-file and index/property entries that
		// got no backup; readBackupSize reads it back.
		FileUtil.writeString(backupSizePropFile, String.valueOf(allFiles.size()));

		// The full path list from the install list goes into full_files.list at the root of the
		// backup.
		Set<String> allTargetFileNameSet =
			PatchResolver.collectPaths(installList, true);

		writeFileSet(allTargetFileNameSet, null, "full_files.list");
	}

	/**
	 * Builds a map of the patch entries of the given fix packs in memory (note: doesn't
	 * write anything to disk). Append and remove actions get keys prefixed with
	 * "~append#" or "~remove#" and the fix pack id.
	 *
	 * @param pathResolver defines variable path replacements
	 * @return the patch entries keyed by path
	 */
	@SneakyThrows
	protected final Map buildPatchFileMap(
		String sourceFolder, FixPack[] allInstallList,
		PathResolver pathResolver) throws IOException {
		// The collected names are registered on PTFile before any entry path below is built.
		Set<String> allFileNames = PatchResolver.collectPaths(allInstallList, true);

		PTFile.setFullFileReplacements(allFileNames);

		Map allInstallMap = new HashMap();

		TFile baseSourceFolder = new PTFile(sourceFolder).getFile();
		String sourceFolderCanOrAbsPath = baseSourceFolder.getCanonicalPath();

		for (FixPack fixPack : allInstallList) {
			Iterator i2 = fixPack.listAllFiles(getSourceType()).iterator();
			while (i2.hasNext()) {
				String currentPath = (String)i2.next();

				TFile sourceFile;
				try {
					// Unresolvable paths are logged and skipped, so one bad path does not stop the
					// map from being built.
					sourceFile =
						new PTFile(pathResolver.resolve(currentPath)).getFile();
				} catch (InvalidPathException e) {
					log.debug("Invalid path in patch: " + currentPath);
					continue;
				}

				// Optional files that are missing from the installation are left out of the map
				// entirely.
				if (fixPack.isOptional(currentPath) && !sourceFile.exists()) {
					log.debug(
						"Skipping to patch a non-existent optional file: " +
							sourceFile.getName());
					continue;
				}

				TFile portalFile;
				// Outside WEB-INF, when a portal version of the installed file exists, the entry
				// writes to that file instead, leaving the hooked copy untouched.
				if (isNotWebInfPath(currentPath) && (portalFile = FileUtil.getPortalFile(sourceFile)).exists()) {
					String hookedFilePath = sourceFile.getCanonicalPath();
					if (hookedFilePath.startsWith(sourceFolderCanOrAbsPath)) {
						// The +1 also drops the separator, e.g. base "/s" and "/s/WAR_PATH/a.jsp"
						// give "WAR_PATH/a.jsp".
						hookedFilePath = hookedFilePath.substring(sourceFolderCanOrAbsPath.length()+1);
					}
					log.debug("The file "+hookedFilePath+
							" was changed by a hook. Only the original version of " +
							"the file will be overridden. Please merge the changes to your custom " +
							"development. [" + fixPack.getFullName() + "]");
					sourceFile =  portalFile;
				}

				boolean indexPropertiesUpdate =
					currentPath.startsWith("properties") || currentPath.startsWith("indexes") ||
							(currentPath.startsWith("jdk6") && pathResolver instanceof Jdk6PathResolver);

				TFile currentTargetFile;
				// A null target marks the entry as a deletion, which overrideFiles carries out on
				// the installed file.
				if (fixPack.isDeleted(currentPath)) {
					currentTargetFile = null;
				} else {
					// Index and property paths resolve as written; other paths are resolved under
					// getSourceType().
					if (indexPropertiesUpdate) {
						currentTargetFile =
							fixPack.resolveFile(currentPath);
					}
					else {
						currentTargetFile =
							fixPack.resolveFile(
								getSourceType() + "/" + currentPath);
					}
				}
				boolean newFile = false;
				if (!sourceFile.exists()) {
					newFile = true;
				}
				boolean appendAction = false;
				boolean removeAction = false;

				// Paths containing "/remove." become removals; other properties and indexes paths
				// become appends; jdk6 paths are neither, so they use a plain path key.
				if (indexPropertiesUpdate) {
					if (currentPath.contains("/remove.")) {
						removeAction = true;
					} else if (!currentPath.startsWith("jdk6")) {
						appendAction = true;
					}
				}
				// The key embeds the fix pack id, e.g. "~append#12#properties/portal.properties",
				// so several fix packs can append to one file; plain keys collide, and the later
				// fix pack in the list replaces the earlier entry.
				if (appendAction) {
					allInstallMap.put(
						"~append" + "#" + fixPack.getId() + "#" + currentPath,
						new PatchEntry(currentTargetFile, sourceFile, fixPack, currentPath, true, false, newFile));
				} else if (removeAction) {
					allInstallMap.put(
						"~remove" + "#" + fixPack.getId() + "#" + currentPath,
						new PatchEntry(currentTargetFile, sourceFile, fixPack, currentPath, false, true, newFile));
				} else {
					allInstallMap.put(
						currentPath,
						new PatchEntry(currentTargetFile, sourceFile, fixPack, currentPath, false, false, newFile));
				}
			}
		}
		return allInstallMap;
	}

	@SneakyThrows
	protected final void overrideFiles(String installFolder, Map installMap) {
		boolean indexFileChanged = false;

		if (log.isDebugEnabled()) {
			log.debug(
				"Installing files in " +
				PatchingConfig.getProperty("patching.mode") + " mode.");
			log.debug("Install folder: '" + installFolder + "'.");
		}

		// The comparator fixes the order of application, and the TreeSet keeps only one of any
		// keys it ranks as equal.
		Set<String> targetFileNames = new TreeSet(new ActionOrderComparator());

		targetFileNames.addAll(installMap.keySet());

		for (String currentTargetFileName : targetFileNames) {
			boolean append = false;
			boolean remove = false;
			PatchEntry currentPatchEntry = (PatchEntry)installMap.get(currentTargetFileName);

			// Everything through the last '#' is cut off to recover the path, e.g.
			// "~append#12#indexes/add.mysql.sql" gives "indexes/add.mysql.sql", which also sets
			// indexFileChanged.
			if (currentTargetFileName.contains("~append#")) {
				currentTargetFileName = currentTargetFileName.substring(currentTargetFileName.lastIndexOf("#")+1);
				append = true;
				if (isIndexSqlFile(currentTargetFileName)){
					indexFileChanged = true;
				}
			} else if (currentTargetFileName.contains("~remove#")) {
				currentTargetFileName = currentTargetFileName.substring(currentTargetFileName.lastIndexOf("#")+1);
				remove = true;
				if (isIndexSqlFile(currentTargetFileName)){
					indexFileChanged = true;
				}
			}

			TFile targetFile = currentPatchEntry.getTarget();
			TFile sourceFile = currentPatchEntry.getSource();

			// A deletion entry removes the installed file.
			if (targetFile == null) {
				FileUtil.deleteRecursively(sourceFile);

				ProgressPrinter.tick();
				log.debug(currentTargetFileName + " has been deleted");
			} else {
				if (append || remove) {
					if (syncPending) {
						syncPending = false;

						ProgressPrinter.finish();

						System.out.println(
							"Syncing..." + StringPool.LINE_SEPARATOR);
					}

					// From patch level 7000 upward, append and remove entries leave the file
					// unchanged but are still logged as overridden; unlike copies, they never tick
					// the progress bar.
					if (append && !isNewPatchLevel()) {
						FileUtil.appendPatchContent(targetFile, sourceFile);
					}
					else if (remove && !isNewPatchLevel()) {
						FileUtil.removeListedLines(targetFile, sourceFile);
					}
				} else {
					// The fix pack copy (target) is written over the installed file (source).
					FileUtil.copyFileOrDir(targetFile, sourceFile);

					ProgressPrinter.tick();
				}
				log.debug(
					"  " + currentTargetFileName + " has been overridden.");
			}

		}

		// The message is queued once after the loop, however many index SQL files changed.
		if (indexFileChanged) {
			ProgressPrinter.queueMessage("The patches contain database index modification. Run the " +
				"patching tool with the index-info parameter for more information.");

		}
	}

	private static boolean isNotWebInfPath(String relativePath) {
		// Only a "/WEB-INF/" segment with slashes on both sides counts, so a path that begins with
		// "WEB-INF/" is treated as outside WEB-INF.
		if (relativePath.contains("/WEB-INF/")) {
			return false;
		} else {
			return true;
		}
	}

	protected final int readBackupSize(String dir) {
		try {
			TFile backupSizePropFile =
				new PTFile(getBackupFilePath(null,"backup-size.txt")).getFile();

			// A missing file, unreadable content or a non-numeric value all give -1, so callers
			// can't tell these cases apart; content "42" gives 42.
			if (!backupSizePropFile.exists()) {
				return -1;
			}

			String sizeStr = FileUtil.readFileToString(backupSizePropFile);

			return Integer.parseInt(sizeStr);
		}
		catch (Exception e) {
			log.debug("Couldn't read the backup size file: " + e.getMessage());

			return -1;
		}
	}

	/**
	 * Deletes the files listed in the new files list, and the archives they leave empty.
	 *
	 * @param pathResolver path resolver
	 */
	private void deleteNewFiles(PathResolver pathResolver) throws IOException, InvalidPathException {
		TFile newFileList =
			new PTFile(getBackupFilePath(null, "new_files.list")).getFile();

		Set<String> newFiles = FileUtil.readNonEmptyLines(newFileList);

		// A null line set is treated as empty, so nothing is deleted.
		if (newFiles == null) {
			newFiles = new HashSet();
		}
		for (String fileName : newFiles) {
			TFile fileToDelete = new PTFile(pathResolver.resolve(fileName)).getFile();

			if (fileToDelete.exists()) {
				FileUtil.deleteRecursively(fileToDelete);
				log.debug("  "
					+ fileToDelete.getCanonicalPath() + " has been deleted.");

				// When the deleted file sat inside an archive, the archive is also deleted if this
				// leaves it empty.
				if (fileToDelete.getParentFile().isArchive()) {
					TFile parent = fileToDelete.getParentFile();
					if (parent != null && parent.listFiles().length==0) {
						FileUtil.deleteRecursively(parent);
						log.debug("  "
								+ parent.getCanonicalPath() + " archive has been deleted.");
					}

				}
			}
		}
	}

	@SneakyThrows
	private void revertFiles(
		String basePath, TFile backupFolder, PathResolver pathResolver
		) throws IOException, InvalidPathException {
		// A null listing stops this branch of the revert without an exception.
		if (backupFolder.listFiles() == null){
			log.debug("There was a problem with the folder: "+backupFolder.getCanonicalPath());
			return;
		}

		// When there is no tunnel-web, its subtree of the backup is skipped.
		if (!hasTunnelWeb() && backupFolder.getName().equals("TUNNEL_WEB_PATH")) {
			log.debug("Tunnel-web is missing. Skip revert of tunnel-web files");
			return;
		}

		for (TFile currentBackupNode : backupFolder.listFiles()) {
			TFile currentBackupFile = new PTFile((File)currentBackupNode).getFile();

			if (currentBackupFile.isFile()) {
				// Separators are normalized to '/' so the relative path matches the special file
				// names and the resolver prefixes.
				String currentBackupFileCanOrAbsPath =
					StringUtil.pathNormalizeToUnix(currentBackupFile.getCanonicalPath());

				String relativePath =
					currentBackupFileCanOrAbsPath.substring(basePath.length()+1);

				boolean portalOnly = false;

				// The names are matched against the whole relative path, so only the metadata
				// files at the backup root are left unrestored; binarySearch relies on
				// specialFiles staying sorted.
				if (Arrays.binarySearch(specialFiles, relativePath) < 0) {
					TFile originalFile;

					if (!isNotWebInfPath(relativePath)) {
						originalFile =
							new PTFile(pathResolver.resolve(relativePath)).getFile();
					} else {
						// With an extension of ".jsp", "x.jsp" would become "x.portal.jsp"; when
						// that portal file exists, only it is restored, as in buildPatchFileMap.
						String extension = FileUtil.getFileExtension(relativePath);
						//adds .portal before the actual extension of the file
						String alternateFilePath = relativePath.replaceFirst(
							extension + "$", ".portal" + extension);

						if ((originalFile = new PTFile(pathResolver.resolve(alternateFilePath)).getFile()).exists()) {
							portalOnly = true;
						} else {
							originalFile = new PTFile(pathResolver.resolve(relativePath)).getFile();
						}
					}

					try {
						// An unwritable file stops the revert with an IOException unless the
						// write-permission check is turned off in the configuration.
						if (!FileUtil.waitForWritable(originalFile) && !PatchingConfig.isSkipWritePermissionCheck()) {
							throw new IOException("\nThere's no write permission for the following file: "
									+ originalFile.getCanonicalPath());
						}
					} catch (FileNotFoundException e) {
						// A FileNotFoundException is logged as a missing portal file and rethrown.
						log.error("\nMissing portal file: "+originalFile.getCanonicalPath());
						throw e;
					}

					ProgressPrinter.tick();
					FileUtil.copyFileOrDir(currentBackupFile, originalFile);
					if (!portalOnly) {
						log.debug("  " + relativePath + " has been reverted.");
					}
					else {
						log.debug("  Only 'portal' file has been reverted for " + relativePath +
								", because it had been replaced by a hook. To avoid this message, " +
								"please read the documentation.");
					}
				}
			} else {
				// Subfolders recurse with the same basePath, so relative paths stay rooted at the
				// top of the backup.
				revertFiles(basePath, currentBackupFile, pathResolver);
			}
		}
	}

	@SneakyThrows
	protected static void writeInstalledPatches(
		String installFolder, FixPack[] allInstallList) {
		String fileName = "patching-installed-patches.txt";

		String installStr = StringUtil.merge(allInstallList, " ");

		// Ids are joined with single spaces, the separator that readInstalledPatches splits on.
		FileUtil.writeStringToFile(
			new PTFile(installFolder + "/" + fileName).getFile(),
			installStr, true, false);
	}

	private static boolean isIndexSqlFile(String currentTargetFileName) {
		return currentTargetFileName.startsWith("indexes") && currentTargetFileName.endsWith(".sql");
	}

}
