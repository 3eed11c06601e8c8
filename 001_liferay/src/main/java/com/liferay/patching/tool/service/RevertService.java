/*
 * Undoes an installed hotfix or returns a bundle to its first release by deleting what the patch
 * added and restoring what it backed up. The revertToFixPack and revertToGa1 entry points first
 * delete whole new archives and prune the stored new-files list. They then remove added files
 * (plain files, then entries in JARs, then entries in JARs inside LPKGs) and restore backed-up
 * content in the same three tiers. Renames collected in a shared RenameStore are applied last, and
 * finally the stored info files are deleted. Restored backup entries are deleted from the backup
 * zip and dropped from the backup list as they are used.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.backup.Backup;
import com.liferay.patching.tool.catalogue.BackupCatalogue;
import com.liferay.patching.tool.catalogue.Catalogue;
import com.liferay.patching.tool.catalogue.NewArchivesCatalogue;
import com.liferay.patching.tool.catalogue.NewFilesCatalogue;
import com.liferay.patching.tool.catalogue.model.CatalogueArchiveChange;
import com.liferay.patching.tool.catalogue.model.CatalogueLPKGChange;
import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.error.InvalidPathException;
import com.liferay.patching.tool.lpkgpatcher.CopyMark;
import com.liferay.patching.tool.lpkgpatcher.DeleteMark;
import com.liferay.patching.tool.lpkgpatcher.JarToRevert;
import com.liferay.patching.tool.lpkgpatcher.LPKGReverter;
import com.liferay.patching.tool.patches.model.RenamesListEntry;
import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.patching.tool.rename.RenameStore;
import com.liferay.patching.tool.rename.RenameTracker;
import com.liferay.patching.tool.translator.PathTranslator;
import com.liferay.patching.tool.translator.ProductPathTranslator;
import com.liferay.patching.tool.util.ArchiveVersionUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RevertService extends CommonPatchingOperationService {
	/**
	 * Deletes archives the patch added and removes their paths from storedNewFilesList, so the
	 * later new-file removal does not look for files that are already gone. The list is changed in
	 * place, so the caller's list must be mutable.
	 */
	public void removeNewArchives(

			List<String> storedNewArchivesList, List<String> storedNewFilesList,
			PathTranslator translator)
		throws InvalidPathException, IOException, URISyntaxException {

		Catalogue archives = new NewArchivesCatalogue(storedNewArchivesList);

		List<CatalogueLPKGChange> groupByLPKG = archives.getPathsInLPKGs();

		for (CatalogueLPKGChange lpkgChange : groupByLPKG) {
			String translated = translator.patcherToPortal(lpkgChange.getName());

			// The LPKG itself is new, so the whole file is deleted. Otherwise only the new JARs
			// inside it are removed through its file system, which the try block closes before the
			// next LPKG is handled.
			if (lpkgChange.removeitAsAWhole()) {
				_log.debug("Removing " + translated);

				Files.deleteIfExists(Paths.get(translated));

				_removeAllMatch(lpkgChange.getName(), storedNewFilesList);
			}
			else {
				try (FileSystem lpkgFS = fileService.getFileSystem(translated)) {
					List<CatalogueArchiveChange> jarsToRemove = lpkgChange.getSavedJars();

					for (CatalogueArchiveChange jarToRemove : jarsToRemove) {
						String completeTranslatedJarPath = translated + "/" + jarToRemove.getName();

						_log.debug("Removing " + completeTranslatedJarPath);

						fileService.removeFileFromFileSystem(lpkgFS, jarToRemove.getName());
						
						// The key is the LPKG name plus the JAR name, for example "x.lpkg/y.jar".
						// Every stored new file whose path contains it is pruned, including files
						// stored inside that JAR.
						String newFilesPathToMatch = lpkgChange.getName() + "/" + jarToRemove.getName();
						_removeAllMatch(newFilesPathToMatch, storedNewFilesList);
					}
				}
			}
		}

		// JARs that sit outside any LPKG are deleted as whole files.
		List<CatalogueArchiveChange> jarsOnly = archives.getPathsInArchives();

		for (CatalogueArchiveChange jarChange : jarsOnly) {
			String translated = translator.patcherToPortal(jarChange.getName());
			
			_log.debug("Removing " + translated);

			Files.deleteIfExists(Paths.get(translated));

			_removeAllMatch(jarChange.getName(), storedNewFilesList);

		}

	}
	

	/**
	 * Each path is given in patcher form, and fileService.removeFile receives the translator to
	 * map it to the bundle.
	 */
	public void removeNewFiles(

			List<String> newFilesOnly, PathTranslator translator)
		throws InvalidPathException, IOException {

		for (String file : newFilesOnly) {
			_log.debug("Removing new file - " + file);

			fileService.removeFile(file, translator);
		}

	}

	/**
	 * Removes entries the patch added inside standalone JARs, opening each JAR as a file system
	 * that the try block closes once its files are removed.
	 */
	public void removeNewJarChanges(

			List<CatalogueArchiveChange> newJarChanges,
			PathTranslator translator)
		throws InvalidPathException, IOException, URISyntaxException {

		for (CatalogueArchiveChange newJarChange : newJarChanges) {
			String jarName = newJarChange.getName();

			_log.debug("Removing new files from " + jarName);

			String translated = translator.patcherToPortal(jarName);

			try (FileSystem jarFS = fileService.getFileSystem(translated)) {
				for (String fileInJar : newJarChange.getFiles()) {
					_log.debug("Removing new file - " + fileInJar);

					fileService.removeFileFromFileSystem(jarFS, fileInJar);
				}
			}
		}
	}

	/**
	 * Removes files the patch added inside JARs packed in LPKGs. Each saved JAR is located under
	 * its current name via the rename tracker, and a JarToRevert with only delete marks is queued,
	 * so nothing is copied back. The LPKGReverter then applies the JAR deletions and the
	 * LPKG-level saved files. It records renames in renameStore when markRenames is true.
	 */
	public void removeNewLPKGChanges(

		List<CatalogueLPKGChange> newLPKGChanges, PathTranslator translator,
		List<RenamesListEntry> storedRenamesList,
		List<RenamesListEntry> actualRenames, RenameStore renameStore,
		boolean markRenames, String buildNumber)
	throws Exception {

		for (CatalogueLPKGChange lpkg : newLPKGChanges) {
			String lpkgName = lpkg.getName();

			_log.debug("Removing changes from " + lpkgName);

			// Skip the SAML removal, if the Liferay is a specific version
			if(lpkgName.contains("SAML") && buildNumber.equals("7310")){
				_log.debug("Skipping the removal of SAML changes");
				continue;
			}

			LPKGReverter reverter = new LPKGReverter(lpkgName, translator);

			Set<JarToRevert> jarsToRevert = new LinkedHashSet<>();
			List<CatalogueArchiveChange> savedJars = lpkg.getSavedJars();

			for (CatalogueArchiveChange savedJar : savedJars) {
				String savedJarFileName = savedJar.getName();

				_log.debug("Removing changes from " + savedJarFileName);

				String savedJarWithLPKG = lpkgName + "/" + savedJarFileName;

				// The tracker resolves a JAR that a patch version bump may have renamed. Its
				// current name is where the files are deleted, and its previous name is handed to
				// the reverter.
				RenameTracker tracker =
					new RenameTracker(
						savedJarWithLPKG, null, storedRenamesList,
						actualRenames);

				String currentJarInLpkg = tracker.getCurrentName();

				String previousName = tracker.getPreviousName();

				// Only the file name is kept, so "x.lpkg/y-2.jar" becomes "y-2.jar", because the
				// reverter already works inside the LPKG.
				String currentJarfileName =
					Paths.get(currentJarInLpkg).getFileName().toString();

				List<String> removableFiles = savedJar.getFiles();

				Set<DeleteMark> deleteThese = new LinkedHashSet<>();

				for (String removableFile : removableFiles) {
					_log.debug(removableFile + " will be removed");

					deleteThese.add(new DeleteMark(removableFile));
				}

				JarToRevert jarToRevert =
					new JarToRevert(
						currentJarfileName, previousName, Collections.emptySet(),
						deleteThese);

				jarsToRevert.add(jarToRevert);
			}

			reverter.addJarsToRevert(jarsToRevert);

			reverter.addFilesToRevert(lpkg.getSavedFiles());

			reverter.doRemoveNewFiles(renameStore, markRenames);
		}

	}

	/**
	 * Same as the full overload, with actual renames passed as null so the tracker relies on the
	 * stored renames list alone.
	 */
	public void removeNewLPKGChanges(

		List<CatalogueLPKGChange> newLPKGChanges, PathTranslator translator,
		List<RenamesListEntry> storedRenamesList, RenameStore renameStore,
		boolean markRenames, String buildNumber)
	throws Exception {

		removeNewLPKGChanges(
			newLPKGChanges, translator, storedRenamesList, null, renameStore,	
			markRenames, buildNumber);

	}

	/**
	 * Restores each backed-up plain file over its bundle location, creating missing parent
	 * directories first. Each restored file is deleted from the backup zip and removed from
	 * backup.asList(). This keeps the backup list matching what is still left to restore.
	 */
	public void revertFiles(

			Backup backup, List<String> savedFiles, PathTranslator translator)
		throws InvalidPathException, IOException {

		for (String file : savedFiles) {
			String translated = translator.patcherToPortal(file);

			_log.debug("Reverting " + translated);

			Path destInBundle = Paths.get(translated);
			Path fileInBackupZip = backup.getPathInZip(file);

			Path destPathParent = destInBundle.getParent();

			// A path with no parent, such as a bare file name, needs no directory creation.
			if (destPathParent != null) {
				try {
					Files.createDirectories(destPathParent);
				}
				catch (FileAlreadyExistsException faee) {
					_log.debug(destPathParent + " already exists");
				}
			}

			Files.copy(
				fileInBackupZip, destInBundle,
				StandardCopyOption.REPLACE_EXISTING);

			// The entry is deleted only after the copy succeeds, so a failed copy leaves the
			// backup entry in place.
			Files.deleteIfExists(fileInBackupZip);

			_log.debug("Removing " + file + " from the backup / backup list");

			backup.asList().remove(file);
		}

	}

	/**
	 * Restores backed-up entries inside standalone JARs. If the manifest is among the files, it is
	 * restored first and taken out of the list. Every other entry is copied from the backup zip
	 * into the JAR file system, then deleted from the backup and its list.
	 */
	public void revertJars(

			Backup backup,
			List<CatalogueArchiveChange> catalogueArchiveChanges,
			PathTranslator translator)
		throws InvalidPathException, IOException, URISyntaxException {

		for (CatalogueArchiveChange jar : catalogueArchiveChanges) {
			String jarName = jar.getName();
			String translated = translator.patcherToPortal(jarName);

			_log.debug("Reverting changes for " + translated);

			try (FileSystem jarFS = fileService.getFileSystem(translated)) {
				List<String> toRevertFiles = jar.getFiles();

				// _revertManifest removes META-INF/MANIFEST.MF from toRevertFiles, which is
				// jar.getFiles(). The loop below therefore never copies the manifest a second
				// time.
				if (manifestModified(toRevertFiles)) {
					_revertManifest(jarFS, backup, jarName, toRevertFiles);
				}

				for (String fileInJar : toRevertFiles) {
					// The backup key is the JAR path joined with the entry path. For example,
					// "lib/a.jar" and "com/X.class" give "lib/a.jar/com/X.class" on a
					// "/"-separated default file system.
					String fileNameInBackup =
						Paths.get(jarName, "/", fileInJar).toString();

					Path filePathInBundle = jarFS.getPath(fileInJar);
					Path filePathInBackup = backup.getPathInZip(fileNameInBackup);

					_log.debug("Reverting " + fileInJar);

					Path destPathParent = filePathInBundle.getParent();

					if (destPathParent != null) {
						try {
							Files.createDirectories(destPathParent);
						}
						catch (FileAlreadyExistsException faee) {
							_log.debug(destPathParent + " already exists");
						}
					}

					Files.copy(
						filePathInBackup, filePathInBundle,
						StandardCopyOption.REPLACE_EXISTING);

					Files.deleteIfExists(filePathInBackup);

					_log.debug(
						"Removing " + fileNameInBackup +
							" from the backup / backup list");

					backup.asList().remove(fileNameInBackup);
				}
			}
		}
	}

	/**
	 * Restores backed-up LPKG content. A fully saved LPKG is moved back in one step. Otherwise
	 * each saved JAR gets a JarToRevert with copy marks that point from the backup zip to the
	 * entry name. The JAR is targeted by its current name, and the original name is passed as the
	 * name it is restored under. LPKGReverter.doRestore then performs the copies and records
	 * renames in renameStore.
	 */
	public void revertLPKGs(
			Backup backup,
			List<CatalogueLPKGChange> backupCatalogueLPKGChanges,
			PathTranslator translator,
			List<RenamesListEntry> storedRenamesList,
			List<RenamesListEntry> actualRenamesList, RenameStore renameStore,
			boolean markRenames, String buildNumber)
		throws InvalidPathException, IOException, URISyntaxException {

		for (CatalogueLPKGChange lpkg : backupCatalogueLPKGChanges) {
			String lpkgName = lpkg.getName();

			// Skip the SAML revert, if the Liferay is a specific version
			if(lpkgName.contains("SAML") && buildNumber.equals("7310")){
				_log.debug("Skipping the revert of SAML changes");
				continue;
			}

			_log.debug("Reverting " + lpkgName);

			if (lpkg.restoreItAsAFile()) {
				_log.debug("Restoring " + lpkgName + " as a complete LPKG");
				Path target = Paths.get(translator.patcherToPortal(lpkgName));
				Path source = backup.getPathInZip(lpkgName);

				// Moving rather than copying removes the LPKG from the backup zip, so only the
				// list entry is left to drop.
				Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);

				_log.debug(
					"Removing " + lpkgName + " from the backup / backup list");

				backup.asList().remove(lpkgName);
			}
			else {
				LPKGReverter reverter = new LPKGReverter(lpkg.getName(), translator);

				List<CatalogueArchiveChange> savedJars = lpkg.getSavedJars();

				Set<JarToRevert> jarsToRevert = new LinkedHashSet<>();

				for (CatalogueArchiveChange savedJar : savedJars) {
					String originalJarFileName = savedJar.getName();
					String originalJarWithLPKG =
						lpkgName + "/" + originalJarFileName;

					RenameTracker tracker =
						new RenameTracker(
							originalJarWithLPKG, null, storedRenamesList,
							actualRenamesList);

					// Here the current name is resolved against the actual renames list, unlike
					// removeNewLPKGChanges, which uses getCurrentName.
					String currentJarInLpkg =
						tracker.getCurrentNameByActual();

					String currentJarfileName =
						Paths.get(currentJarInLpkg).getFileName().toString();

					List<String> restorableFiles = savedJar.getFiles();

					Set<CopyMark> restoreThese = new LinkedHashSet<>();

					for (String restorableFile : restorableFiles) {
						_log.debug(restorableFile + " will be restored");

						// The backup path is built from the original JAR path inside the LPKG,
						// because the backup was taken before any rename.
						restoreThese.add(
							new CopyMark(
								backup.getPathInZip(
									originalJarWithLPKG, restorableFile).toString(),
								restorableFile));
					}

					JarToRevert jarToRevert =
						new JarToRevert(
							currentJarfileName, originalJarFileName,
							restoreThese, Collections.emptySet());

					jarsToRevert.add(jarToRevert);
				}

				reverter.addJarsToRevert(jarsToRevert);

				reverter.addFilesToRevert(lpkg.getSavedFiles());

				reverter.doRestore(backup, renameStore, markRenames);
			}
		}

	}

	/**
	 * Same as the full overload with actualRenamesList set to null.
	 */
	public void revertLPKGs(

			Backup backup,
			List<CatalogueLPKGChange> backupCatalogueLPKGChanges,
			PathTranslator translator,
			List<RenamesListEntry> storedRenamesList, RenameStore renameStore,
			boolean markRenames, String buildNumber)
		throws InvalidPathException, IOException, URISyntaxException {
	

		revertLPKGs(
			backup, backupCatalogueLPKGChanges, translator, storedRenamesList,	
			null, renameStore, markRenames, buildNumber);

	}

	/**
	 * Reverts one installed hotfix using the stored lists saved under that hotfix's name.
	 * removeNewArchives must run before _removeChanges because it prunes newFiles in place. The
	 * stored new-files, renames and new-archives info files are deleted only after every revert
	 * step has finished.
	 */
	public void revertToFixPack(

			Context ctx, Backup hotfixBackup, String installedHotfix)
		throws Exception {

		PathTranslator translator = new ProductPathTranslator(ctx);

		List<String> storedNewArchivesList =
			ctx.getStoredNewArchivesList(installedHotfix);
		List<String> newFiles = ctx.getStoredNewFilesList(installedHotfix);

		removeNewArchives(storedNewArchivesList, newFiles, translator);

		List<RenamesListEntry> storedRenamesList =
			ctx.getStoredRenamesList(installedHotfix);
		RenameStore renameStore = new RenameStore();

		LiferayProduct liferayProduct = ctx.getLiferayProduct();
		String buildNumber = liferayProduct.getBuildNumber();

		_removeChanges(
			hotfixBackup, translator, newFiles, storedRenamesList,
			renameStore, buildNumber);

		try {
			_removeSavedInfoFile(ctx.getStoredNewFilesFilePath(installedHotfix));
			_removeSavedInfoFile(ctx.getStoredRenamesListFilePath(installedHotfix));
			_removeSavedInfoFile(ctx.getStoredNewArchivesFilePath(installedHotfix));
		}
		catch (IOException ioe) {
			_log.debug(ioe, ioe);
			_log.error(
				"Exception occurred during the removal of the stored json " +
					"files");

			// The failure is logged and rethrown, so the caller still sees that the info files
			// were not fully cleaned up.
			throw ioe;
		}
	}

	/**
	 * Reverts to the first release using the stored lists that are not tied to a hotfix. It
	 * follows the same order as revertToFixPack and additionally deletes the stored checksum file.
	 */
	public void revertToGa1(

			Context ctx, Backup ga1Backup)
		throws Exception {

		PathTranslator translator = new ProductPathTranslator(ctx);

		List<String> storedNewArchivesList =
				ctx.getStoredNewArchivesList();
		List<String> newFiles = ctx.getStoredNewFilesList();

		removeNewArchives(storedNewArchivesList, newFiles, translator);

		RenameStore renameStore =
			new RenameStore();

		LiferayProduct liferayProduct = ctx.getLiferayProduct();
		String buildNumber = liferayProduct.getBuildNumber();

		_removeChanges(
				ga1Backup, translator, newFiles,
				ctx.getStoredRenamesList(), renameStore, buildNumber);

		try {
			_removeSavedInfoFile(ctx.getStoredNewFilesFilePath());
			_removeSavedInfoFile(ctx.getStoredRenamesListFilePath());
			_removeSavedInfoFile(ctx.getStoredChecksumFilePath());
			_removeSavedInfoFile(ctx.getStoredNewArchivesFilePath());
		}
		catch (IOException ioe) {
			_log.debug(ioe, ioe);
			_log.error(
				"Exception occurred during the removal of the stored json " +
				"files");

			throw ioe;
		}
	}

	/**
	 * Takes the renames whose old path contains lpkgName and reduces them to file names. It keeps
	 * names that are neither among savedJars nor rejected by ArchiveVersionUtil.notNewArchive.
	 * Each one is appended to savedJars as a change with no files, so a JAR that was only renamed
	 * still takes part in the revert. savedJars is changed in place and must be mutable.
	 */
	private void _addBumpedOnlyJarsAsChanges(

		List<RenamesListEntry> storedRenamesList, String lpkgName,
		List<CatalogueArchiveChange> savedJars) {

		List<String> savedJarFileNames = savedJars.stream().map(
			CatalogueArchiveChange::getName).collect(Collectors.toList());

		List<String> bumpedOnlyJarNames = storedRenamesList.stream().filter(
			(r) -> r.getOldName().contains(lpkgName)).map(
				r -> _getFileName(r.getOldName())).filter(
					n -> !savedJarFileNames.contains(n)).filter(
						ArchiveVersionUtil::notNewArchive).collect(
							Collectors.toList());

		bumpedOnlyJarNames.forEach(
			n -> _log.debug(n + "not in " + lpkgName + " - assuming rename."));

		bumpedOnlyJarNames.forEach(
			n -> savedJars.add(
				new CatalogueArchiveChange(n, Collections.emptyList())));

	}

	private String _getFileName(String path) {
		return Paths.get(path).getFileName().toString();
	}

	/**
	 * Applies every rename that the reverters recorded, grouped by LPKG. Each LPKG file system is
	 * opened once and closed after all of its entries are moved. Files.move is called without
	 * REPLACE_EXISTING, so it fails if the new name already exists.
	 */
	private void _processRenames(RenameStore renameStore)
		throws Exception {

		Map<String, Set<RenamesListEntry>> renameMap =
			renameStore.getRenames();

		for (Map.Entry<String, Set<RenamesListEntry>> entry :
				renameMap.entrySet()) {

			String lpkgName = entry.getKey();

			try (FileSystem lpkgFs = fileService.getFileSystem(lpkgName)) {
				for (RenamesListEntry renamesListEntry : entry.getValue()) {
					Path oldName = lpkgFs.getPath(renamesListEntry.getOldName());
					Path newName = lpkgFs.getPath(renamesListEntry.getNewName());

					Files.move(oldName, newName);

					_log.debug(
						oldName + " has been renamed to " + newName);
				}
			}
		}
	}

	/**
	 * The match is by substring, not equality. For example, the path "a.lpkg" removes both
	 * "a.lpkg" and "a.lpkg/b.jar/c.class". The iterator's remove is used so the list can be
	 * changed while it is being walked.
	 */
	private void _removeAllMatch(String path, List<String> storedNewFilesList) {
		Iterator<String> it = storedNewFilesList.iterator();

		while (it.hasNext()) {
			String actualPath = it.next();

			if (actualPath.contains(path)) {
				_log.debug("Removing " + actualPath + " from the stored new files list");

				it.remove();
			}
		}
	}

	/**
	 * Runs three phases in a fixed order: remove new files, restore the backup, then apply the
	 * collected renames. Renames come last because both earlier phases address JARs by their
	 * current names while only recording renames in renameStore. Each phase logs its failure and
	 * rethrows, which stops the later phases.
	 */
	private void _removeChanges(
			Backup backup, PathTranslator translator, List<String> newFiles,
			List<RenamesListEntry> storedRenamesList, RenameStore renameStore,
			String buildNumber)
		throws Exception {

		Catalogue newFilesCatalogue = new NewFilesCatalogue(newFiles);

		try {
			_removeNewFiles(
				storedRenamesList, newFilesCatalogue, translator, renameStore,
				buildNumber);
		}
		catch (Exception e) {
			_log.debug(e, e);
			_log.error(
				"Exception occurred during the removal of the installed new " +
					"files");

			throw e;
		}

		BackupCatalogue backupCatalogue = backup.asCatalogue();

		try {
			_revertBackup(
				storedRenamesList, backup, backupCatalogue, translator,
				renameStore, buildNumber);
		}
		catch (Exception e) {
			_log.debug(e, e);
			_log.error("Exception occurred during the restore of the backup");

			throw e;
		}

		try {
			_processRenames(renameStore);
		}
		catch (Exception e) {
			_log.debug(e, e);
			_log.error("Exception occurred during renaming the jar files");

			throw e;
		}
	}

	/**
	 * Removes added content from the least to the most nested tier: plain files, then entries in
	 * standalone JARs, then entries in JARs inside LPKGs. Renames are always marked (true), so
	 * they feed the final _processRenames step.
	 */
	private void _removeNewFiles(
			List<RenamesListEntry> renamesList, Catalogue newFilesCatalogue,
			PathTranslator translator, RenameStore renameStore,
			String buildNumber)
		throws Exception {

		List<String> newFilesOnly = newFilesCatalogue.getFileOnlyPaths();

		try {
			removeNewFiles(newFilesOnly, translator);
		}
		catch (Exception e) {
			_log.debug(
				"Problem occurred during removing the added files (.jsp, .jspf, " +
					"etc...)");

			throw e;
		}

		List<CatalogueArchiveChange> newJarChanges =
			newFilesCatalogue.getPathsInArchives();

		try {
			removeNewJarChanges(newJarChanges, translator);
		}
		catch (Exception e) {
			_log.debug(
				"Problem occurred during removing the new files added to JAR " +
					"files");

			throw e;
		}

		List<CatalogueLPKGChange> newLPKGChamges =
			newFilesCatalogue.getPathsInLPKGs();

		try {
			removeNewLPKGChanges(
				newLPKGChamges, translator, renamesList, renameStore, true,
				buildNumber);
		}
		catch (Exception e) {
			_log.debug(
				"Problem occurred during removing the new files added to the " +
					"LPKG files");

			throw e;
		}

	}

	private void _removeSavedInfoFile(String file)
		throws IOException {

		Files.deleteIfExists(Paths.get(file));
	}

	/**
	 * Restores the backup in the same tier order as _removeNewFiles, passing markRenames as true
	 * for the LPKG tier.
	 */
	private void _revertBackup(
			List<RenamesListEntry> storedRenamesList, Backup backup,
			Catalogue backupCatalogue, PathTranslator translator,
			RenameStore renameStore, String buildNumber)
		throws Exception {

		List<String> savedFiles = backupCatalogue.getFileOnlyPaths();

		try {
			revertFiles(backup, savedFiles, translator);
		}
		catch (Exception e) {
			_log.debug("Problem occurred during reverting the files");

			throw e;
		}

		List<CatalogueArchiveChange> catalogueArchiveChanges =
			backupCatalogue.getPathsInArchives();

		try {
			revertJars(backup, catalogueArchiveChanges, translator);
		}
		catch (Exception e) {
			_log.debug("Problem occurred during reverting the JAR changes");

			throw e;
		}

		List<CatalogueLPKGChange> catalogueLPKGChanges =
			backupCatalogue.getPathsInLPKGs();

		try {
			revertLPKGs(backup, catalogueLPKGChanges, translator,
				storedRenamesList, renameStore, true, buildNumber);
		}
		catch (Exception e) {
			_log.debug("Problem occurred during reverting the LPKG changes");

			throw e;
		}

	}

	/**
	 * The manifest is restored through fileService.copyFileContentBetweenPaths rather than
	 * Files.copy. Its backup entry and list entry are then removed in the same way as any other
	 * restored file.
	 */
	private void _revertManifest(
			FileSystem jarFS, Backup backup, String jarName,
			List<String> toRevertFiles)
		throws IOException {
		String fileNameInBackup =
			Paths.get(jarName, "/", "META-INF/MANIFEST.MF").toString();

		Path filePathInBundle = jarFS.getPath("META-INF/MANIFEST.MF");
		Path filePathInBackup = backup.getPathInZip(fileNameInBackup);

		_log.debug("Reverting META-INF/MANIFEST.MF");

		fileService.copyFileContentBetweenPaths(
			filePathInBackup, filePathInBundle);

		Files.deleteIfExists(filePathInBackup);

		_log.debug(
			"Removing " + fileNameInBackup + " from the backup / backup list");

		backup.asList().remove(fileNameInBackup);

		// Remove the META-INF/MANIFEST.MF from the toRevertFiles list, so it
		// won't be reverted again
		toRevertFiles.remove("META-INF/MANIFEST.MF");

	}

	private static Logger _log = LogManager.getLogger(RevertService.class);

}
