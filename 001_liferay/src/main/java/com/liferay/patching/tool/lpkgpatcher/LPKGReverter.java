/*
 * Removes files that a patch added to an LPKG archive, or restores the patched files from a
 * Backup, by opening the archive as a zip file system. For each JarToRevert, the nested jar is
 * rebuilt in memory. Entries that match a delete mark are dropped, and in the restore path,
 * entries that match a copy mark get their content from the backup. The rebuilt jar is then
 * written back over itself. Loose files are then handled by file name at the archive root.
 * addJarsToRevert and addFilesToRevert must both be called first, because every public operation
 * iterates those fields directly.
 */
package com.liferay.patching.tool.lpkgpatcher;

import com.liferay.patching.tool.backup.Backup;
import com.liferay.patching.tool.error.InvalidPathException;
import com.liferay.patching.tool.rename.RenameStore;
import com.liferay.patching.tool.service.FileService;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.patching.tool.translator.PathTranslator;
import com.liferay.tools.patching.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LPKGReverter {

	/**
	 * lpkgPath is held in patcher form and converted to the portal form through the translator
	 * whenever the archive is opened.
	 */
	public LPKGReverter(String lpkgPath, PathTranslator pathTranslator) {
		this._lpkgPath = lpkgPath;
		this._translator = pathTranslator;
	}

	/**
	 * Each path's directories are ignored later; only its final file name is looked up at the
	 * archive root.
	 */
	public void addFilesToRevert(List<String> filesToRevert) {
		this._filesToRevert = filesToRevert;
	}

	/**
	 * Each jar supplies its current name, its expected new name, delete marks and restore marks.
	 */
	public void addJarsToRevert(Set<JarToRevert> jarsToRevert) {
		this._jarsToRevert = jarsToRevert;
	}

	/**
	 * Passes markRenames as false, so no renames are recorded in the store.
	 */
	public void doRemoveNewFiles(RenameStore renameStore) throws Exception {
		doRemoveNewFiles(renameStore, false);
	}

	/**
	 * Opens and closes the archive itself, then runs the same steps as the variant that takes an
	 * open FileSystem. Any failure is logged at debug level and rethrown unchanged.
	 */
	public void doRemoveNewFiles(RenameStore renameStore, boolean markRenames) throws Exception {

		String lpkgPortalPath = _translator.patcherToPortal(_lpkgPath);

		try (FileSystem lpkgZip = _fileService.getFileSystem(lpkgPortalPath)) {

			// This would remove new files from the jars and record the expected renames
			for (JarToRevert jarToRevert : _jarsToRevert) {

				// The normalized current name is used both to locate the nested jar inside the
				// LPKG and as the key for rename recording.
				String jarFileToModify = StringUtil.prepareSourcePath(jarToRevert.getJarCurrentFilename(), true);
				Path jarToModifyPath = lpkgZip.getPath(jarFileToModify);

				try (InputStream inputStream = Files.newInputStream(jarToModifyPath);
						BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
						ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);) {

					// The jar stream stays open while the rebuilt jar overwrites the same path,
					// because the rebuild reads every entry before writing anything.
					_oneShotJarRevert(zipInputStream, jarToModifyPath, jarToRevert.getDeleteMarks());

					// expected name after update
					if (markRenames) {
						String jarNewFilename = StringUtil.prepareSourcePath(jarToRevert.getJarNewFilename(), true);
						// Records that this jar, inside this LPKG, is expected to be named
						// jarNewFilename after the update.
						renameStore.store(lpkgPortalPath, jarFileToModify, jarNewFilename);
					}

				}
			}

			// this removes new files
			for (String filepath : _filesToRevert) {
				_log.debug("Removing " + _translator.patcherToPortal(filepath));
				Path path = lpkgZip.getPath(filepath);

				// We only work with the filename
				String removeFileName = path.getFileName().toString();
				// For example, a filepath of "x/y/foo.jar" resolves to "foo.jar" at the root of
				// the archive.
				Path lpkgPath = lpkgZip.getPath(removeFileName);

				// A file that is already absent is not treated as an error.
				Files.deleteIfExists(lpkgPath);
			}

		} catch (Exception e) {
			_log.debug(e, e);

			_log.debug("Error occurred during the revert of " + lpkgPortalPath);

			throw e;
		}
	}

	/**
	 * Works on an archive the caller opened and still owns, and does not close it or log failures.
	 * lpkgPortalPath is used only as the rename-store key.
	 */
	public void doRemoveNewFiles(RenameStore renameStore, boolean markRenames, String lpkgPortalPath, FileSystem lpkgZip) throws Exception {

		// This would remove new files from the jars and record the expected renames
		for (JarToRevert jarToRevert : _jarsToRevert) {

			String jarFileToModify = StringUtil.prepareSourcePath(jarToRevert.getJarCurrentFilename(), true);
			Path jarToModifyPath = lpkgZip.getPath(jarFileToModify);

			try (InputStream inputStream = Files.newInputStream(jarToModifyPath);
					BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
					ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);) {

				_oneShotJarRevert(zipInputStream, jarToModifyPath, jarToRevert.getDeleteMarks());

				// expected name after update
				if (markRenames) {
					String jarNewFilename = StringUtil.prepareSourcePath(jarToRevert.getJarNewFilename(), true);
					renameStore.store(lpkgPortalPath, jarFileToModify, jarNewFilename);
				}

			}
		}

		// this removes new files
		for (String filepath : _filesToRevert) {
			_log.debug("Removing " + _translator.patcherToPortal(filepath));
			Path path = lpkgZip.getPath(filepath);

			// We only work with the filename
			String removeFileName = path.getFileName().toString();
			Path lpkgPath = lpkgZip.getPath(removeFileName);

			Files.deleteIfExists(lpkgPath);
		}

	}

	/**
	 * Translates the path and opens the archive, then delegates to the five-argument doRestore.
	 * The file system is closed when the try block exits.
	 */
	public void doRestore(Backup backup, RenameStore renameStore, boolean markRenames) throws InvalidPathException, IOException, URISyntaxException {

		String lpkgPortalPath = _translator.patcherToPortal(_lpkgPath);

		try (FileSystem lpkgZip = _fileService.getFileSystem(lpkgPortalPath)) {
			doRestore(backup, renameStore, markRenames, lpkgPortalPath, lpkgZip);
		} catch (Exception e) {
			_log.debug(e, e);

			_log.debug("Error occurred during the restore of " + lpkgPortalPath);

			throw e;
		}
	}

	/**
	 * Jars are processed before loose files. Each restored source is deleted from the backup once
	 * it has been written, so it is not restored twice.
	 */
	public void doRestore(Backup backup, RenameStore renameStore, boolean markRenames, String lpkgPortalPath, FileSystem lpkgZip) throws InvalidPathException, IOException {

		// This would restore files in the jars and record the expected renames
		for (JarToRevert jarToRevert : _jarsToRevert) {

			String jarFileToModify = StringUtil.prepareSourcePath(jarToRevert.getJarCurrentFilename(), true);
			Path jarToModifyPath = lpkgZip.getPath(jarFileToModify);

			try (InputStream inputStream = Files.newInputStream(jarToModifyPath);
					BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
					ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);) {

				_oneShotJarRestore(backup, zipInputStream, jarToModifyPath, jarToRevert.gerRestoreMarks(), jarToRevert.getDeleteMarks());

				// expected name after update
				if (markRenames) {
					String jarNewFilename = StringUtil.prepareSourcePath(jarToRevert.getJarNewFilename(), true);
					renameStore.store(lpkgPortalPath, jarFileToModify, jarNewFilename);
				}
			}
		}

		// copies the mods files backups to be reverted
		for (String filepath : _filesToRevert) {
			_log.debug("Reverting " + _translator.patcherToPortal(filepath));

			Path path = lpkgZip.getPath(filepath);

			// We only work with the filename
			String removeFileName = path.getFileName().toString();
			Path lpkgPath = lpkgZip.getPath(removeFileName);

			// The copy happens before the deletion, so if the copy fails, the backup file is still
			// there.
			Files.copy(backup.getPathInZip(filepath), lpkgPath, StandardCopyOption.REPLACE_EXISTING);
			Files.deleteIfExists(backup.getPathInZip(filepath));

			backup.asList().remove(filepath);

		}
	}

	/**
	 * Keeps the original entry order. An entry with a delete mark is skipped. An entry whose name
	 * equals a copy mark's destination gets that mark's backup source as its content. Destinations
	 * that never appeared in the jar are appended at the end. Names are compared by exact string
	 * equality.
	 */
	private void _oneShotJarRestore(Backup backup, ZipInputStream zipInputStream, Path jarToModify, Set<CopyMark> restoreFiles, Set<DeleteMark> filesToRemove) throws IOException {

		Set<String> addedFiles = new HashSet<>();

		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);) {

			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {

				String entryName = entry.getName();

				// Both mark sets are scanned linearly for every entry, so the cost grows as
				// entries × marks.
				Optional<DeleteMark> optionalDeleteMark = filesToRemove.stream().filter(f -> f.getFilePath().equals(entryName)).findAny();
				DeleteMark deleteMark = optionalDeleteMark.orElse(null);

				// Delete marks are checked first. If "a.txt" has both a delete mark and a copy
				// mark, it is skipped here, never enters addedFiles, and is then appended from the
				// backup after the loop.
				if (deleteMark != null) {
					_log.debug("Removing new file - " + _lpkgPath + jarToModify + "/" + deleteMark.getFilePath());
					continue;
				}

				Optional<CopyMark> optionalCopyMark = restoreFiles.stream().filter(f -> f.getDestination().equals(entryName)).findAny();
				CopyMark restoreMark = optionalCopyMark.orElse(null);

				if (restoreMark != null) {
					_log.debug("Reverting " + _lpkgPath + jarToModify + "/" + restoreMark.getDestination());

					try (InputStream inputStream = Files.newInputStream(backup.getPathInZip(restoreMark.getSource()));) {
						// create the entry
						ZipEntry targetEntry = new ZipEntry(restoreMark.getDestination());
						zipOutputStream.putNextEntry(targetEntry);

						byte[] buffer = new byte[2048];
						int size;

						while ((size = inputStream.read(buffer, 0, buffer.length)) != -1) {
							zipOutputStream.write(buffer, 0, size);
						}

						zipOutputStream.closeEntry();
						// entryName equals the mark's destination here, so recording it keeps the
						// post-loop pass from adding the same entry twice.
						addedFiles.add(entryName);

						_removeFileFromBackup(backup, restoreMark.getSource());
					}

					continue;
				}

				// We add the entry if it doesn't need to be modified

				ZipEntry targetEntry = new ZipEntry(entryName);
				// Only the name is carried over. Timestamps and other attributes of the source
				// entry are not copied to the new entry.
				zipOutputStream.putNextEntry(targetEntry);

				// write all the bytes that are part of this entry
				byte[] buffer = new byte[2048];
				int bytesRead;

				while ((bytesRead = zipInputStream.read(buffer)) > 0) {
					zipOutputStream.write(buffer, 0, bytesRead);
				}

				zipOutputStream.closeEntry();
			}

			// Subtracting the destinations already replaced leaves the ones missing from the jar.
			// For example, marks for {a, b} with only a in the jar leaves {b}.
			Set<String> filesToAdd = restoreFiles.stream().map(CopyMark::getDestination).collect(Collectors.toSet());

			// remove all the files added
			filesToAdd.removeAll(addedFiles);

			for (String filePath : filesToAdd) {

				// files not present in the jar are added here as new entries
				Optional<CopyMark> any = restoreFiles.stream().filter(f -> f.getDestination().equals(filePath)).findAny();

				CopyMark restoreMark = any.orElse(null);

				if (restoreMark != null) {
					_log.debug("Reverting " + _lpkgPath + jarToModify + "/" + restoreMark.getDestination());

					// we add an entry to the zip outputstream
					ZipEntry newZipEntry = new ZipEntry(restoreMark.getDestination());
					zipOutputStream.putNextEntry(newZipEntry);
					// Streams the backup file's bytes into the currently open entry.
					Files.copy(backup.getPathInZip(restoreMark.getSource()), zipOutputStream);
					zipOutputStream.closeEntry();

					_removeFileFromBackup(backup, restoreMark.getSource());
				}
			}

			// Closing writes the zip central directory. Without it, toByteArray would return an
			// incomplete archive. The second close from try-with-resources has no further effect.
			zipOutputStream.close();

			// The whole rebuilt jar is held in memory and replaces the nested jar's path inside
			// the LPKG file system.
			Files.copy(new ByteArrayInputStream(outputStream.toByteArray()), jarToModify, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Same copy loop as _oneShotJarRestore, but it only drops entries named by a delete mark. All
	 * other entries keep their content and order.
	 */
	private void _oneShotJarRevert(ZipInputStream zipInputStream, Path jarToModify, Set<DeleteMark> filesToRemove) throws IOException {

		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);) {

			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {

				String entryName = entry.getName();

				Optional<DeleteMark> optionalDeleteMark = filesToRemove.stream().filter(f -> f.getFilePath().equals(entryName)).findAny();
				DeleteMark deleteMark = optionalDeleteMark.orElse(null);

				if (deleteMark != null) {
					_log.debug("Removing new file - " + _lpkgPath + jarToModify + "/" + deleteMark.getFilePath());
					continue;
				}

				// We add the entry if it doesn't need to be modified

				ZipEntry targetEntry = new ZipEntry(entryName);
				zipOutputStream.putNextEntry(targetEntry);

				// write all the bytes that are part of this entry
				byte[] buffer = new byte[2048];
				int bytesRead;

				while ((bytesRead = zipInputStream.read(buffer)) > 0) {
					zipOutputStream.write(buffer, 0, bytesRead);
				}

				zipOutputStream.closeEntry();
			}

			zipOutputStream.close();

			Files.copy(new ByteArrayInputStream(outputStream.toByteArray()), jarToModify, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/*
	 *  Removes the file from the backup and from the backup list.
	 */

	private void _removeFileFromBackup(Backup backup, String filepath) throws IOException {

		// Called only after the restored content has been fully written into the rebuilt jar.
		_log.debug("Removing " + filepath + " from the backup / backup list");
		Files.deleteIfExists(backup.getPathInZip(filepath));
		backup.asList().remove(filepath);
	}

	private static Logger _log = LogManager.getLogger(LPKGReverter.class);

	/**
	 * Obtained from the registry when the instance is created. It is used to open the LPKG as a
	 * file system.
	 */
	private FileService _fileService = ServiceRegistry.getFileService();
	private List<String> _filesToRevert;

	private Set<JarToRevert> _jarsToRevert;
	/**
	 * Held in patcher form and translated to the portal form before use.
	 */
	private String _lpkgPath;
	private PathTranslator _translator;
}
