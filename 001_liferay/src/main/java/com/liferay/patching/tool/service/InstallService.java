/*
 * Applies a patch archive's changes to an installation at three levels: loose files, JAR archives,
 * and LPKG packages that contain JARs. Each public method walks its list of change entries and
 * compares each target path with the ChecksumMatcher. It copies content from the patch zip file
 * system into the target, which fileService opens as a file system, and saves replaced or deleted
 * content into the Backup. The caller's storedNewFilesList and initialBackupList are shared across
 * all three methods: every path a method handles is removed from the matching list. Patch-side
 * keys are built by _getCompleteFilePath as lpkg/jar/file.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.backup.Backup;
import com.liferay.patching.tool.catalogue.model.CatalogueArchiveChange;
import com.liferay.patching.tool.catalogue.model.CatalogueLPKGChange;
import com.liferay.patching.tool.error.InvalidPathException;
import com.liferay.patching.tool.lpkgpatcher.CopyMark;
import com.liferay.patching.tool.lpkgpatcher.DeleteMark;
import com.liferay.patching.tool.lpkgpatcher.JarToRevert;
import com.liferay.patching.tool.lpkgpatcher.LPKGPatcher;
import com.liferay.patching.tool.lpkgpatcher.LPKGReverter;
import com.liferay.patching.tool.matcher.ChecksumMatcher;
import com.liferay.patching.tool.patches.Patch;
import com.liferay.patching.tool.patches.model.JarFileChangeEntry;
import com.liferay.patching.tool.patches.model.LPKGChangeEntry;
import com.liferay.patching.tool.patches.model.RenamesListEntry;
import com.liferay.patching.tool.rename.RenameStore;
import com.liferay.patching.tool.rename.RenameTracker;
import com.liferay.patching.tool.translator.PathTranslator;
import com.liferay.patching.tool.util.ArchiveVersionUtil;
import com.liferay.patching.tool.util.StringBundler;
import com.liferay.tools.patching.util.StringUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used during the installation process, to apply the patch. This class makes use of a number of
 * parameters. These parameters are trackers to ensure information is kept up to date as the patching operation is
 * conducted.
 */
public class InstallService extends CommonPatchingOperationService {

	/**
	 * This method is used to add, overwrite, or remove individual files that are present in the Patching Process.
	 * It also ensures the Backup is updated with any changes that are made, and removed from the lists of files that
	 * need to be backed up.
	 *
	 * @param patchZipFs              the patch zip fs
	 * @param patch                   the patch
	 * @param backup                  the backup
	 * @param storedNewFilesList      the stored new files list
	 * @param initialBackupList       the initial backup list
	 * @param checksumMatcher         the checksum matcher
	 * @param translator              the translator
	 *
	 * @throws InvalidPathException  InvalidPathException
	 * @throws IOException  IOException
	 */
	public void patchFiles(
		FileSystem patchZipFs, Patch patch, Backup backup, List<String> storedNewFilesList,
		List<String> initialBackupList, ChecksumMatcher checksumMatcher, PathTranslator translator)
		throws InvalidPathException, IOException {

		List<String> addedFiles = patch.getAddedFiles();

		List<String> modifiedFiles = patch.getModifiedFiles();

		List<String> removedFiles = patch.getRemovedFiles();

		// The total is used only for the progress log. Added, removed and modified files share one
		// counter, so 2 added, 1 removed and 3 modified files log 1/6 through 6/6.
		int fileCount = addedFiles.size() + modifiedFiles.size() + removedFiles.size();

		int counter = 0;

		_log.debug("Patching " + fileCount + " files");

		// Added files have no earlier content to back up, so they are copied without saving. The
		// copy is skipped when the checksum already matches.
		for (String addedFile : addedFiles) {
			_log.debug(++counter + "/" + fileCount);

			_log.debug("Patching " + addedFile);

			if (checksumMatcher.mismatch(addedFile)) {
				fileService.copyFile(patchZipFs, addedFile, translator);
			}
			else {
				_log.debug("Checksum mathched for " + addedFile);
			}

			// The path leaves the stored new files list even when the copy was skipped on a
			// checksum match, because the file is then in its patched state either way.
			storedNewFilesList.remove(addedFile);
		}

		for (String removedFile : removedFiles) {
			_log.debug(++counter + "/" + fileCount);

			_log.debug("Removing " + removedFile);

			// removeFileAndSave reports whether it saved the old content. If nothing was saved,
			// the path is also dropped from the initial backup list so that list does not keep an
			// entry with no backed-up file.
			boolean saved = fileService.removeFileAndSave(backup, removedFile, translator);

			if (!saved) {
				_log.debug("Removing " + removedFile + " from the initial backup list");
				initialBackupList.remove(removedFile);
			}

		}

		for (String modifiedFile : modifiedFiles) {
			_log.debug(++counter + "/" + fileCount);

			// copyFileAndSave saves the current content to the backup before overwriting it. A
			// matching checksum leaves both the file and the backup untouched.
			if (checksumMatcher.mismatch(modifiedFile)) {
				_log.debug("Overwriting " + modifiedFile);
				fileService.copyFileAndSave(patchZipFs, modifiedFile, backup, translator);
			}
			else {
				_log.debug("Checksum mathched for " + modifiedFile);
			}

			_log.debug("Removing " + modifiedFile + " from the initial backup list");
			// The path is dropped from the initial backup list whether or not it was overwritten.
			initialBackupList.remove(modifiedFile);
		}
	}

	/**
	 * This method is used to add, remove, or lastly overwrite any entries that need to be added within the JAR file
	 * present in the patching process. This method handles any case that may be present here.
	 * Files have been added.
	 * Files need to be removed.
	 * JAR file is to be removed.
	 * JAR has been modified.
	 * New JAR file has been added.
	 *
	 * @param patchZipFs               the patch zip fs
	 * @param backup                   the backup
	 * @param jarFileChanges           the jar file changes
	 * @param storedNewFilesList       the stored new files list
	 * @param initialBackupList        the initial backup list
	 * @param checksumMatcher          the checksum matcher
	 * @param translator               the translator
	 *
	 * @throws InvalidPathException  InvalidPathException
	 * @throws IOException  IOException
	 * @throws URISyntaxException  URISyntaxException
	 */
	public void patchJarFiles(
		FileSystem patchZipFs, Backup backup, List<JarFileChangeEntry> jarFileChanges, List<String> storedNewFilesList,
		List<String> initialBackupList, ChecksumMatcher checksumMatcher, PathTranslator translator)
		throws InvalidPathException, IOException, URISyntaxException {

		int jarCount = jarFileChanges.size();

		int counter = 0;

		_log.debug("Patching " + jarCount + " JAR files");

		for (JarFileChangeEntry jarFileChange : jarFileChanges) {
			_log.debug(++counter + "/" + jarCount);

			// The new name identifies the JAR both inside the patch zip and, once translated, on
			// the portal side.
			String jarName = jarFileChange.getNewName();

			String translatedJarName = translator.patcherToPortal(jarName);

			_log.debug("Patching " + translatedJarName);

			// Change types are matched by exact string: "added" and "removed" get their own
			// branches, and every other value is treated as a modification of an existing JAR.
			if (Objects.equals("added", jarFileChange.getChangeType())) {
				_log.debug("Adding new JAR -  " + translator.patcherToPortal(jarName));

				// Opening the file system on the translated name gives the new JAR that the
				// entries below are written into.
				try (FileSystem newJarFS = fileService.getFileSystem(translatedJarName)) {
					List<String> addedFiles = jarFileChange.getAddedFiles();

					boolean manifestExists = addedFiles
						.stream()
						.anyMatch(path -> Objects.equals("META-INF/MANIFEST.MF", path));

					// Without a manifest among the added files, the JAR is skipped entirely. The
					// continue runs inside the try, so the opened file system is still closed.
					if (!manifestExists) {
						_log.debug("No MANIFEST.MF found for " + jarName);

						continue;
					}

					// The manifest is copied before any other entry, so it is the first entry in
					// the new archive. Readers such as JarInputStream only recognise a manifest
					// near the start of the archive.
					String completeFilePath = _getCompleteFilePath(null, jarName, "META-INF/MANIFEST.MF");

					fileService.copyFileBetweenFileSystems(patchZipFs, newJarFS, completeFilePath, "META-INF/MANIFEST.MF");

					_log.debug("Removing " + completeFilePath + " from the stored new files list");
					storedNewFilesList.remove(completeFilePath);

					// Removing the manifest from the list keeps the loop below from copying it a
					// second time.
					addedFiles.remove("META-INF/MANIFEST.MF");

					for (String addedFile : addedFiles) {
						_log.debug("Adding " + addedFile);

						// The patch-side path is the JAR name followed by the entry. For example,
						// "lib/a.jar" and "x/B.class" give "lib/a.jar/x/B.class".
						String completeAddedFilePath = _getCompleteFilePath(null, jarName, addedFile);

						fileService.copyFileBetweenFileSystems(patchZipFs, newJarFS, completeAddedFilePath, addedFile);

						_log.debug("Removing " + completeAddedFilePath + " from the stored new files list");
						storedNewFilesList.remove(completeAddedFilePath);
					}
				}
			}
			else if (Objects.equals("removed", jarFileChange.getChangeType())) {
				_log.debug("Removing - " + translator.patcherToPortal(jarName));

				// The whole JAR is removed and saved to the backup. Unlike loose-file removals,
				// its name is dropped from the initial backup list whatever removeFileAndSave
				// returns.
				fileService.removeFileAndSave(backup, jarName, translator);
				_log.debug("Removing " + jarName + " from the initial backup list");
				initialBackupList.remove(jarName);
			}
			else {

				// Getting FileSystem of the JAR that is being patched
				if (Files.notExists(Paths.get(translatedJarName))) {
					// When the target JAR is missing, nothing is patched. Its entries are still
					// cleared from both tracking lists so they do not remain as pending work.
					_log.debug(translatedJarName + " does not exist!");

					_cleanUpFileReferences(jarFileChange, storedNewFilesList, initialBackupList);

					continue;
				}

				// Existing JARs are patched in a fixed order: added entries, removed entries, the
				// manifest, and then the remaining modified entries.
				try (FileSystem jarFS = fileService.getFileSystem(translatedJarName)) {

					// Add new files
					for (String addedFile : jarFileChange.getAddedFiles()) {

						String completeAddedFilePath = _getCompleteFilePath(null, jarFileChange.getNewName(), addedFile);

						if (checksumMatcher.mismatch(completeAddedFilePath)) {
							_log.debug("Adding new file - " + addedFile);
							fileService.copyFileBetweenFileSystems(patchZipFs, jarFS, completeAddedFilePath, addedFile);
						}
						else {
							_log.debug("Checksum mathched for " + addedFile);
						}

						_log.debug("Removing " + completeAddedFilePath + " from the stored new files list");
						storedNewFilesList.remove(completeAddedFilePath);
					}

					// Remove files
					for (String removedFile : jarFileChange.getRemovedFiles()) {

						String completeRemovedFilePath = _getCompleteFilePath(null, jarFileChange.getNewName(), removedFile);

						_log.debug("Removing " + removedFile);

						// Removing an entry inside the JAR saves its old content to the backup. A
						// false result means nothing was saved, so the key leaves the initial
						// backup list.
						boolean saved = fileService.removeFileFromFileSystemAndSave(jarFS, completeRemovedFilePath, removedFile, backup);

						if (!saved) {
							_log.debug("Removing " + completeRemovedFilePath + " from the initial backup list");
							initialBackupList.remove(completeRemovedFilePath);
						}

					}

					// overwrite old files
					List<String> modifiedFiles = jarFileChange.getModifiedFiles();

					// A modified manifest is handled separately by _patchManifest, which also
					// removes it from modifiedFiles.
					if (manifestModified(modifiedFiles)) {
						_patchManifest(patchZipFs, jarFS, modifiedFiles, jarFileChange, backup, initialBackupList, checksumMatcher);
					}

					for (String modifiedFile : jarFileChange.getModifiedFiles()) {

						String completeModifiedFilePath = _getCompleteFilePath(null, jarFileChange.getNewName(), modifiedFile);

						if (checksumMatcher.mismatch(completeModifiedFilePath)) {

							_log.debug("Overwriting " + modifiedFile);

							// The entry's current content is saved to the backup before the patch
							// version overwrites it.
							fileService.copyFileBetweenFileSystemsAndSave(patchZipFs, jarFS, completeModifiedFilePath, modifiedFile, backup);
						}
						else {
							_log.debug("Checksum mathched for " + modifiedFile);
						}

						_log.debug("Removing " + completeModifiedFilePath + " from the initial backup list");
						// The key is dropped from the initial backup list even when the checksum
						// matched and nothing was written.
						initialBackupList.remove(completeModifiedFilePath);
					}
				}
				catch (Exception e) {
					// With try-with-resources, the JAR file system is already closed when this
					// block runs. The exception is logged and rethrown unchanged.
					_log.debug(e, e);

					throw e;
				}
			}

		}

	}

	/**
	 * This method is used to add, remove or overwrite any entries within the LPKG File in the patch to the Liferay
	 * instance. This method also needs to be generic enough to handle the cases in which a JAR fie demands to be
	 * patched like the other JAR method here. The cases that have to be handled here are: Single file removed/added/
	 * overwritten, JAR has been removed/added/overwritten, LPKG has been removed/added/overwritten.
	 *
	 * @param patchZipFs          the patch zip fs
	 * @param backup              the backup
	 * @param lpkgChanges         the lpkg changes
	 * @param storedNewFilesList  the stored new files list
	 * @param initialBackupList   the initial backup list
	 * @param storedRenames       the stored renames
	 * @param checksumMatcher     the checksum matcher
	 * @param translator          the translator
	 *
	 * @throws Exception  Exception
	 */
	public void patchLPKGFiles(
		FileSystem patchZipFs, Backup backup, List<LPKGChangeEntry> lpkgChanges, List<String> storedNewFilesList,
		List<String> initialBackupList, List<RenamesListEntry> storedRenames, ChecksumMatcher checksumMatcher,
		PathTranslator translator)
		throws Exception {

		int lpkgCount = lpkgChanges.size();

		int counter = 0;

		_log.debug("Patching " + lpkgCount + " LPKG files");

		for (LPKGChangeEntry lpkgChange : lpkgChanges) {
			_log.debug(++counter + "/" + lpkgCount);

			// The raw path keys the patch zip, the backup and the tracking lists. Only the
			// translated form is used for the portal file system.
			String rawLPKGName = lpkgChange.getPath();

			String translatedLPKGName = translator.patcherToPortal(rawLPKGName);

			_log.debug("Patching " + translatedLPKGName);

			String changeType = lpkgChange.getChangeType();

			// LPKG has been removed
			if (Objects.equals("removed", changeType)) {
				// A removed LPKG is deleted as a whole and saved to the backup. Its name leaves
				// the initial backup list unconditionally, and no inner entries are examined.
				_log.debug("Removing " + translatedLPKGName);
				fileService.removeFileAndSave(backup, rawLPKGName, translator);
				initialBackupList.remove(rawLPKGName);

				continue;
			}

			if (Objects.equals("added", changeType)) {
				// A new LPKG is written in two passes: first its loose added entries, then each
				// JAR listed as modified, each built through LPKGPatcher.
				try (FileSystem lpkgFS = fileService.getFileSystem(translatedLPKGName)) {
					_log.debug("This is a new LPKG - " + rawLPKGName);

					for (String addedFile : lpkgChange.getAddedFiles()) {

						String completeAddedFilePath = _getCompleteFilePath(lpkgChange.getPath(), null, addedFile);

						if (checksumMatcher.mismatch(completeAddedFilePath)) {
							_log.debug("Adding " + addedFile);
							fileService.copyFileBetweenFileSystems(patchZipFs, lpkgFS, completeAddedFilePath, addedFile);
						}
						else {
							_log.debug("Checksum matched for " + completeAddedFilePath);
						}

						_log.debug("Removing " + completeAddedFilePath + " from the stored new files list");
						storedNewFilesList.remove(completeAddedFilePath);
					}

					// For loop used to install all JARs in the LPKG.
					List<JarFileChangeEntry> jarChanges = lpkgChange.getModifiedJars();

					LPKGPatcher lpkgPatcher = new LPKGPatcher(lpkgFS, patchZipFs, backup, initialBackupList);

					for (JarFileChangeEntry jarChange : jarChanges) {
						_log.debug("New JAR detected - " + jarChange.getNewName());

						// Old and new JAR names are prefixed with the LPKG path so the
						// RenameTracker can resolve them against renames stored by earlier
						// patches.
						String oldNameWithLPKG = rawLPKGName + "/" + jarChange.getOldName();

						String newName = jarChange.getNewName();

						String newNameWithLPKG = rawLPKGName + "/" + newName;

						RenameTracker tracker = new RenameTracker(oldNameWithLPKG, newNameWithLPKG, storedRenames);

						// currentName is the name the JAR carries now. The patch keys are built
						// under it, while patch content is read under newName.
						String currentName = tracker.getCurrentName();

						Map<String, String> backupMap = new HashMap<>();

						Set<CopyMark> createThese = new HashSet<>();

						Set<CopyMark> overwriteThese = new HashSet<>();

						for (String addedFile : jarChange.getAddedFiles()) {

							String completeAddedFilePath = _getCompleteFilePath(lpkgChange.getPath(), currentName, addedFile);

							// Patch content lives under binaries/<lpkg>/<jar>/<entry>. For
							// example, "a.lpkg", "b.jar" and "c/D.class" give
							// "binaries/a.lpkg/b.jar/c/D.class".
							String fileNameInPatch = patchZipFs.getPath("binaries", rawLPKGName, newName, addedFile).toString();

							if (checksumMatcher.mismatch(completeAddedFilePath)) {

								_log.debug(addedFile + " will be added");
								createThese.add(new CopyMark(fileNameInPatch, addedFile));
							}

							String completeStoredName = _getCompleteFilePath(lpkgChange.getPath(), currentName, addedFile);

							_log.debug("Removing " + completeStoredName + " from the stored new files list");
							storedNewFilesList.remove(completeStoredName);
						}

						// For a new LPKG only creations are queued, so the delete and overwrite
						// sets stay empty and backupMap has no entries.
						lpkgPatcher.aJarToInstall(currentName, newName, createThese, Collections.emptySet(),
							overwriteThese, backupMap);

						// The queued JAR is applied at once, so each JAR is installed before the
						// next one is queued.
						lpkgPatcher.run();
					}
				}
				catch (Exception e) {
					_log.debug(e, e);

					throw e;
				}
			}
			else {

				// An existing LPKG is patched in this order: loose added entries, loose removed
				// entries, loose modified entries, and then the JARs inside it.
				try (FileSystem lpkgFS = fileService.getFileSystem(translatedLPKGName)) {
					for (String addedFile : lpkgChange.getAddedFiles()) {

						String completeAddedFilePath = _getCompleteFilePath(lpkgChange.getPath(), null, addedFile);

						if (checksumMatcher.mismatch(completeAddedFilePath)) {

							_log.debug("Adding " + addedFile);
							fileService.copyFileBetweenFileSystems(patchZipFs, lpkgFS, completeAddedFilePath, addedFile);
						}
						else {
							_log.debug("Checksum matched for " + completeAddedFilePath);
						}

						_log.debug("Removing " + completeAddedFilePath + " from the stored new files list");
						storedNewFilesList.remove(completeAddedFilePath);
					}

					for (String removedFile : lpkgChange.geRemovedFiles()) {

						String completeRemovedFilePath = _getCompleteFilePath(lpkgChange.getPath(), null, removedFile);

						_log.debug("Removing " + removedFile);

						// The entry's old content is saved to the backup. When nothing was saved,
						// its key leaves the initial backup list.
						boolean saved = fileService.removeFileFromFileSystemAndSave(
							lpkgFS, completeRemovedFilePath, removedFile, backup);

						if (!saved) {
							_log.debug("Removing " + completeRemovedFilePath + " from the initial backup list");
							initialBackupList.remove(completeRemovedFilePath);
						}

					}

					for (String modifiedFile : lpkgChange.getModifiedFiles()) {

						String completeModifiedFilePath = _getCompleteFilePath(lpkgChange.getPath(), null, modifiedFile);

						_log.debug("Overwriting " + modifiedFile);

						// The overwrite and backup happen only on a checksum mismatch, but the key
						// leaves the initial backup list in either case.
						if (checksumMatcher.mismatch(completeModifiedFilePath)) {

							fileService.copyFileBetweenFileSystemsAndSave(
								patchZipFs, lpkgFS, completeModifiedFilePath, modifiedFile, backup);
						}
						else {
							_log.debug("Checksum matched for " + completeModifiedFilePath);
						}

						_log.debug("Removing " + completeModifiedFilePath + " from the initial backup list");
						initialBackupList.remove(completeModifiedFilePath);
					}

					List<JarFileChangeEntry> jarChanges = lpkgChange.getModifiedJars();

					// One patcher is shared by every JAR change of this LPKG. Each JAR is queued
					// and run in turn.
					LPKGPatcher lpkgPatcher = new LPKGPatcher(lpkgFS, patchZipFs, backup, initialBackupList);

					for (JarFileChangeEntry jarChange : jarChanges) {

						String oldName = jarChange.getOldName();

						// JAR changes typed "removed", "modified" or "added" are handled here. JAR
						// changes of any other type are passed over.
						if (Objects.equals("removed", jarChange.getChangeType())) {
							String newName = jarChange.getNewName();

							String oldNameWithLPKG = rawLPKGName + "/" + oldName;

							String newNameWithLPKG = rawLPKGName + "/" + newName;

							RenameTracker tracker = new RenameTracker(oldNameWithLPKG, newNameWithLPKG, storedRenames);

							String currentName = tracker.getCurrentName();

							// The backup catalogue is searched for this LPKG by its raw path, to
							// learn whether earlier patches saved files from the JAR being
							// removed.
							List<CatalogueLPKGChange> lpkgPathsInBackup = backup.asCatalogue().getPathsInLPKGs();

							Optional<CatalogueLPKGChange> foundLpkg = lpkgPathsInBackup
								.stream()
								.filter(change -> change.getName().equals(lpkgChange.getPath()))
								.findFirst();

							if (foundLpkg.isPresent()) {
								CatalogueLPKGChange found = foundLpkg.get();
								_log.debug("Found " + found.getName());

								_log.debug(oldName + " has been removed from " + found.getName());

								// Only a saved JAR whose name equals the old name counts. A match
								// means the JAR holds patched content that must be reverted before
								// it is deleted.
								Optional<CatalogueArchiveChange> jar = found.getSavedJars()
									.stream()
									.filter(actual -> actual
										.getName()
										.equals(oldName))
									.findFirst();

								if (jar.isPresent()) {
									_log.debug(jar.get().getName() +
										" is in the backup - Patching Tool will revert it to the GA1 state before " +
											"removing it");

									RenameStore renameStore = new RenameStore();

									CatalogueArchiveChange theJar = jar.get();

									Set<CopyMark> restoreThese = new HashSet<>();

									String originalJarFileName = theJar.getName();

									String originalJarWithLPKG = foundLpkg.get().getName() + "/" + originalJarFileName;

									// Each backed-up file becomes a CopyMark from its location in
									// the backup zip back to its entry name inside the JAR.
									for (String restorableFile : theJar.getFiles()) {
										restoreThese.add(new CopyMark(
											backup.getPathInZip(originalJarWithLPKG, restorableFile).toString(), restorableFile));
									}

									Set<JarToRevert> jarsToRestore = new LinkedHashSet<>();

									LPKGReverter reverter = new LPKGReverter(foundLpkg.get().getName(), translator);

									// The reverter works with the bare file name, so any directory
									// part of currentName is dropped.
									String currentJarfileName = Paths.get(currentName).getFileName().toString();

									JarToRevert jarToRestore = new JarToRevert(
										currentJarfileName, originalJarFileName, restoreThese, Collections.emptySet());

									jarsToRestore.add(jarToRestore);

									reverter.addJarsToRevert(jarsToRestore);

									reverter.addFilesToRevert(Collections.emptyList());

									// doRestore writes the saved files back into the JAR inside
									// the open LPKG file system, and records any renames in
									// renameStore.
									reverter.doRestore(backup, renameStore, true, translatedLPKGName, lpkgFS);

									// The version and the .jar extension are stripped to get a
									// stem. Every initial backup list entry whose path contains
									// that stem is then discarded.
									String noVersion = ArchiveVersionUtil.removeVersion(jar.get().getName());

									String noJarNoVersion = ArchiveVersionUtil.removeExtension(noVersion, "jar");

									List<String> foundFiles =
										initialBackupList.stream().filter(file ->
										file.contains(noJarNoVersion)).collect(Collectors.toList());

									initialBackupList.removeAll(foundFiles);

									// The JAR's saved files are deleted from the backup because
									// they have been restored.
									Path jarPathInBackup = backup.getPathInZip(originalJarWithLPKG);

									List<Path> paths = new ArrayList<>();

									try (Stream<Path> walkedPaths = Files.walk(jarPathInBackup)) {
										walkedPaths.forEach(walkedPath -> paths.add(walkedPath));
									}

									// Files.walk lists a directory before its contents. Reversing
									// the list deletes children first, so each directory is
									// already empty when deleted. A failed delete is only logged.
									Collections.reverse(paths);

									for (Path p : paths) {

										try {
											Files.deleteIfExists(p);
										}
										catch (Exception e) {
											_log.debug("Cannot remove " + jarPathInBackup + "/" + p + " from the " +
												"backup");
										}

									}

									// New files that earlier patches added to this JAR are found
									// by the same stem match. A second reverter then deletes them
									// from the JAR.
									List<String> removableFiles =
										storedNewFilesList.stream().filter(file ->
										file.contains(noJarNoVersion)).collect(Collectors.toList());

									Set<DeleteMark> deleteThese = new LinkedHashSet<>();

									for (String removableFile : removableFiles) {
										_log.debug(removableFile + " will be removed");

										deleteThese.add(new DeleteMark(removableFile));
									}

									Set<JarToRevert> jarsToRevert = new LinkedHashSet<>();

									JarToRevert jarToRevert = new JarToRevert(currentJarfileName, currentName, Collections.emptySet(),
										deleteThese);

									jarsToRevert.add(jarToRevert);

									reverter = new LPKGReverter(foundLpkg.get().getName(), translator);

									reverter.addJarsToRevert(jarsToRevert);
									reverter.addFilesToRevert(Collections.emptyList());

									reverter.doRemoveNewFiles(renameStore, false, translatedLPKGName, lpkgFS);

									// After removal, those paths leave the stored new files list
									// so later steps do not handle them again.
									storedNewFilesList.removeAll(removableFiles);

									Map<String, Set<RenamesListEntry>> renames = renameStore.getRenames();

									// Renames recorded by the reverters for this LPKG are applied
									// by moving entries within the LPKG file system.
									Set<RenamesListEntry> toRename = renames.get(translatedLPKGName);

									for (RenamesListEntry renamesListEntry : toRename) {
										Path oldJarName = lpkgFS.getPath(renamesListEntry.getOldName());

										Path newJarName = lpkgFS.getPath(renamesListEntry.getNewName());

										Files.move(oldJarName, newJarName);

										_log.debug(oldName + " has been renamed to " + newName);
									}

								}
								else {
									_log.debug(oldName + " is not in the backup- it can be removed directly");
								}
							}

							// This step runs whether or not the JAR was found in the backup. The
							// JAR itself is removed under its old name and saved to the backup.
							String completeOldNameJarPath = lpkgChange.getPath() + "/" + oldName;

							_log.debug("Removing " + completeOldNameJarPath);

							String completeJarPath = lpkgChange.getPath() + "/" + oldName;

							_log.debug("Removing " + completeJarPath);

							boolean saved = fileService.removeFileFromFileSystemAndSave(
								lpkgFS, completeJarPath, oldName, backup);

							// When the removal saved nothing, the JAR's key is dropped from the
							// initial backup list.
							if (!saved) {
								_log.debug("Removing " + completeJarPath + " from the initial backup list");
								initialBackupList.remove(completeJarPath);
							}

						}
						else if (Objects.equals("modified", jarChange.getChangeType()) ||
								Objects.equals("added", jarChange.getChangeType())) {

							// A change with no added, modified or removed files can still rename
							// the JAR, so the empty case is checked against the current name.
							boolean noAdded = jarChange.getAddedFiles().isEmpty();

							boolean noModified = jarChange.getModifiedFiles().isEmpty();

							boolean noRemoved = jarChange.getRemovedFiles().isEmpty();

							String newName = jarChange.getNewName();

							String oldNameWithLPKG = rawLPKGName + "/" + oldName;

							String newNameWithLPKG = rawLPKGName + "/" + newName;

							RenameTracker tracker = new RenameTracker(oldNameWithLPKG, newNameWithLPKG, storedRenames);

							String currentName = tracker.getCurrentName();

							if (noAdded && noModified && noRemoved) {

								// When the tracked current name already equals the target name,
								// nothing remains to do. Otherwise the JAR is passed to the
								// patcher with empty mark sets, along with both names.
								if (Objects.equals(currentName, newName)) {
									_log.debug("No name change - " + currentName + " - " + newName);

									continue;
								}

								_log.debug(newName + " will be used for " + oldName);

							}

							Map<String, String> backupMap = new HashMap<>();

							Set<CopyMark> createThese = new HashSet<>();

							Set<DeleteMark> deleteThese = new LinkedHashSet<>();

							Set<CopyMark> overwriteThese = new HashSet<>();

							for (String addedFile : jarChange.getAddedFiles()) {

								// Checksums are looked up under the JAR's current name, while
								// content is read from the patch under its new name.
								String completeAddedFilePath = _getCompleteFilePath(lpkgChange.getPath(), currentName, addedFile);

								String fileNameInPatch = patchZipFs.getPath("binaries", rawLPKGName, newName, addedFile).toString();

								if (checksumMatcher.mismatch(completeAddedFilePath)) {

									_log.debug(addedFile + " will be added");
									createThese.add(new CopyMark(fileNameInPatch, addedFile));
								}
								else {
									_log.debug("Checksum matched for " + completeAddedFilePath);
								}

								String completeStoredName = _getCompleteFilePath(lpkgChange.getPath(), currentName, addedFile);

								_log.debug("Removing " + completeStoredName + " from the stored new files list");
								storedNewFilesList.remove(completeStoredName);
							}

							for (String removedFile : jarChange.getRemovedFiles()) {
								_log.debug(removedFile + " will be removed");
								// Removed entries are always marked for deletion, with no checksum
								// check. backupMap links each entry to its backup key built from
								// the old JAR name.
								deleteThese.add(new DeleteMark(removedFile));

								String removedFileOldNameInBackup = _getCompleteFilePath(lpkgChange.getPath(), oldName, removedFile);

								backupMap.put(removedFile, removedFileOldNameInBackup);

								_log.debug("Removing " + removedFileOldNameInBackup + " from the initial backup list");
								initialBackupList.remove(removedFileOldNameInBackup);
							}

							for (String modifiedFile : jarChange.getModifiedFiles()) {

								String completeModifiedFilePath =
									_getCompleteFilePath(lpkgChange.getPath(), currentName, modifiedFile);

								// Backup keys use the old JAR name, while the checksum uses the
								// current name. A backupMap entry is only added when the file is
								// really overwritten.
								String modifiedFileOldNameInBackup =
									_getCompleteFilePath(lpkgChange.getPath(), oldName, modifiedFile);

								if (checksumMatcher.mismatch(completeModifiedFilePath)) {

									_log.debug(modifiedFile + " will be overwritten");

									String fileNameInPatch =
										patchZipFs.getPath("binaries", rawLPKGName, newName, modifiedFile).toString();

									overwriteThese.add(new CopyMark(fileNameInPatch, modifiedFile));

									backupMap.put(modifiedFile, modifiedFileOldNameInBackup);
								}
								else {
									_log.debug("Checksum matched for " + completeModifiedFilePath);
								}

								_log.debug("Removing " + modifiedFileOldNameInBackup + " from the initial backup list");
								initialBackupList.remove(modifiedFileOldNameInBackup);
							}

							// Creations, deletions, overwrites and backup keys are handed over
							// together and then applied by run.
							lpkgPatcher.aJarToInstall(
								currentName, newName, createThese, deleteThese, overwriteThese, backupMap);

							lpkgPatcher.run();
						}
					}
				}
				catch (Exception e) {
					_log.debug(e, e);

					throw e;
				}
			}
		}
	}

	/**
	 * Does the list bookkeeping of patchJarFiles without touching any file, for a JAR that is
	 * absent on disk. Added entries leave the stored new files list, and removed or modified
	 * entries leave the initial backup list, all keyed under the JAR's new name.
	 */
	private void _cleanUpFileReferences(
		JarFileChangeEntry jarFileChange, List<String> storedNewFilesList, List<String> initialBackupList) {

		String jarName = jarFileChange.getNewName();

		List<String> addedFiles = jarFileChange.getAddedFiles();

		addedFiles.forEach(addedFile -> {
			String completeFilePath = _getCompleteFilePath(null, jarName, addedFile);
			storedNewFilesList.remove(completeFilePath);
		});

		List<String> removedFiles = jarFileChange.getRemovedFiles();

		removedFiles.forEach(removedFile -> {
			String completeRemovedFilePath = _getCompleteFilePath(null, jarFileChange.getNewName(), removedFile);
			initialBackupList.remove(completeRemovedFilePath);
		});

		List<String> modifiedFiles = jarFileChange.getModifiedFiles();

		modifiedFiles.forEach(modifiedFile -> {
			String completeModifiedFilePath = _getCompleteFilePath(null, jarFileChange.getNewName(), modifiedFile);
			initialBackupList.remove(completeModifiedFilePath);
		});
	}

	/**
	 * Joins the segments with "/" and skips the LPKG or JAR segment when StringUtil.isNull is true
	 * for it. For example, (null, "lib/a.jar", "META-INF/MANIFEST.MF") gives
	 * "lib/a.jar/META-INF/MANIFEST.MF", and ("x.lpkg", null, "f") gives "x.lpkg/f".
	 */
	private String _getCompleteFilePath(String lpkgPath, String jarName, String filePathAndName) {
		StringBundler sb = new StringBundler();

		if (!StringUtil.isNull(lpkgPath)) {
			sb.append(lpkgPath);
			sb.append("/");
		}

		if (!StringUtil.isNull(jarName)) {
			sb.append(jarName);
			sb.append("/");
		}

		sb.append(filePathAndName);

		return sb.toString();
	}

	private void _patchManifest(
		FileSystem patchZipFs, FileSystem jarFS, List<String> fileChangesList, JarFileChangeEntry jarFileChange,
		Backup backup, List<String> initialBackupList, ChecksumMatcher checksumMatcher)
		throws IOException {
		// The manifest is keyed under the JAR's new name, as are the other modified entries of
		// patchJarFiles.
		String completeManifestPatchPath = _getCompleteFilePath(null, jarFileChange.getNewName(), "META-INF/MANIFEST.MF");

		if (checksumMatcher.mismatch(completeManifestPatchPath)) {
			_log.debug("Overwriting META-INF/MANIFEST.MF");

			// Unlike the other entries, the manifest goes through a content copy into the existing
			// manifest path, with the old content saved to the backup first.
			fileService.copyFileContentBetweenFileSystemsAndSave(
				patchZipFs, jarFS, completeManifestPatchPath, "META-INF/MANIFEST.MF", backup);
		}

		// Both removals happen even when the checksum matched. Removing the manifest from the
		// caller's change list keeps the general modified-file loop from writing it again.
		initialBackupList.remove(completeManifestPatchPath);
		fileChangesList.remove("META-INF/MANIFEST.MF");
	}

	/**
	 * A single static logger for the class; every message here is written at debug level.
	 */
	private static Logger _log = LogManager.getLogger(InstallService.class);
}
