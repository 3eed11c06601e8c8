/*
 * Rebuilds jars stored inside a package file system, applying delete, overwrite and create marks
 * whose content comes from a second file system, and can back up entries it replaces or deletes. A
 * caller registers a jar with aJarToInstall, which also supplies the backup map, may switch
 * backups with setDoBackup, and then calls run. For each jar, run either rewrites the existing jar
 * through _oneShotJarInstall or, if the jar is absent, builds a new one from its create marks;
 * both paths then rename the result to the new name. Failures are logged and rethrown as
 * FileChangeException.
 */
package com.liferay.patching.tool.lpkgpatcher;

import com.liferay.patching.tool.backup.Backup;
import com.liferay.patching.tool.error.patching.FileChangeException;
import com.liferay.tools.patching.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LPKGPatcher {

	public LPKGPatcher(
		FileSystem lpkgToModifyFs, FileSystem sourceZipFs, Backup backup,
		List<String> initialBackupList) {

		_lpkgToModifyFs = lpkgToModifyFs;
		_sourceZipFs = sourceZipFs;
		_backup = backup;
		_initialBackupList = initialBackupList;

		this._lpkgToModifyPath = Paths.get(this._lpkgToModifyFs.toString());
		this._sourceZipFsPath = Paths.get(this._sourceZipFs.toString());

		_jarsToInstall = new HashSet<>();
	}

	/**
	 * Each call replaces the pending set, so run handles only the jar from the latest call. The
	 * backup map given here is what _oneShotJarInstall looks up while backups are on, so this call
	 * must come before run.
	 */
	public void aJarToInstall(
		String currentName, String newName, Set<CopyMark> createThese,
		Set<DeleteMark> deleteThese, Set<CopyMark> overwriteThese, Map<String, String> backupMap) {

		this._backupMap = backupMap;

		_jarsToInstall = new HashSet<>();

		_jarsToInstall.add(
			new JarToInstall(
				currentName, newName, overwriteThese, deleteThese,
				createThese));
	}

	public void run() {
		for (JarToInstall jti : _jarsToInstall) {
			String jarFileToModify = StringUtil.prepareSourcePath(
				jti.getJarCurrentFilename(), true);

			Path jarFileToModifyPath = _lpkgToModifyFs.getPath(
				jarFileToModify);

			// An existing jar is rewritten from its own entries; a missing one is created from the
			// create marks alone.
			if (Files.exists(jarFileToModifyPath)) {
				try (
					InputStream is = Files.newInputStream(
						jarFileToModifyPath);
					BufferedInputStream bis = new BufferedInputStream(
						is);
					ZipInputStream jarInputStream =
						new ZipInputStream(bis)) {

					_oneShotJarInstall(
						jarInputStream, jarFileToModifyPath,
						jti.getDeleteMarks(), jti.getOverwriteMarks(),
						jti.getCreateMarks());

					String newName = jti.getJarNewFilename();

					_log.debug(
						"Renaming " + jarFileToModifyPath + " to " + newName);

					// The rewritten bytes are already stored under the old path, and this moves
					// them to the new name within the same package file system.
					Files.move(
						jarFileToModifyPath,
						_lpkgToModifyFs.getPath(
							StringUtil.prepareSourcePath(newName, true)));
				}
				catch (Exception e) {
					_log.debug(e, e);

					_log.debug(
						"Error occured during the patching of " +
							jarFileToModifyPath);
					// The original exception is kept as the cause; the messages above are logged
					// only at debug level.
					throw new FileChangeException(e);
				}
			}
			else {
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					ZipOutputStream zos = new ZipOutputStream(baos);

					Set<CopyMark> createMarks = jti.getCreateMarks();

					// A new jar is built only when one of its create marks targets
					// META-INF/MANIFEST.MF; otherwise nothing is written for it.
					Optional<CopyMark> manifestMark = createMarks.stream().
						filter(
							copyMark -> Objects.equals(
								copyMark.getDestination(),
								"META-INF/MANIFEST.MF")).
							findFirst();

					if (manifestMark.isPresent()) {
						CopyMark manifestCopyMark = manifestMark.get();

						_log.debug(
							"Adding " + _lpkgToModifyFs +
								jarFileToModifyPath + "/" +
									manifestCopyMark.getDestination());

						// The manifest goes in as the first entry of the new jar

						zos.putNextEntry(
							new ZipEntry(manifestCopyMark.getDestination()));

						Files.copy(
							_sourceZipFs.getPath(
								manifestCopyMark.getSource()),
							zos);

						zos.closeEntry();

						// Removing the manifest mark keeps the loop below from writing it a second
						// time. This also changes the set held by the JarToInstall.
						createMarks.remove(manifestCopyMark);

						for (CopyMark cm : jti.getCreateMarks()) {

							_log.debug(
								"Adding " + _lpkgToModifyFs +
									jarFileToModifyPath + "/" + cm.getDestination());

							zos.putNextEntry(new ZipEntry(cm.getDestination()));
							Files.copy(
								_sourceZipFs.getPath(cm.getSource()),
								zos);
							zos.closeEntry();
						}

						// Closing writes the zip's central directory before the bytes are taken;
						// without it the stored jar would be incomplete.
						zos.close();

						// The built jar is first written under the current name and then renamed
						// to the new one.
						Files.copy(
							new ByteArrayInputStream(baos.toByteArray()),
							jarFileToModifyPath,
							StandardCopyOption.REPLACE_EXISTING);

						Files.move(
							jarFileToModifyPath,
							_lpkgToModifyFs.getPath(
								StringUtil.prepareSourcePath(
									jti.getJarNewFilename(), true)));
					}
					else {
						_log.debug("No MANIFEST.MF found for " + jarFileToModifyPath);
					}
				}
				catch (Exception e) {
					_log.debug(e, e);

					_log.debug(
						"Error occured during the patching of " +
							jarFileToModifyPath);
					throw new FileChangeException(e);
				}

			}
		}
	}

	/**
	 * Backups are on by default. Turning them off skips both the backup map lookups and the
	 * Backup.save calls in _oneShotJarInstall.
	 */
	public void setDoBackup(boolean doBackup) {
		this._doBackup = doBackup;
	}

	@Override
	public String toString() {
		return "LPKGPatcher{" + "_backup=" + _backup + ", _doBackup=" +
			_doBackup + ", _sourceZipFs=" + _sourceZipFs +
			", _fixPackZipPath=" + this._sourceZipFsPath +
			", _initialBackupList=" + _initialBackupList +
			", _lpkgToModifyFs=" + _lpkgToModifyFs + ", _lpkgToModifyPath=" +
			_lpkgToModifyPath + ", _modifyTheseJars=" +
			_jarsToInstall + ", _backupMap=" + this._backupMap + '}';
	}

	/**
	 * Reads each entry of the source jar once and builds a new jar in memory. Deleted entries are
	 * skipped, overwrite and create matches take their content from the source file system, and
	 * other entries are copied unchanged. Each entry is checked against delete marks, then
	 * overwrite marks, then create marks, so an entry named by several marks follows the first set
	 * that matches.
	 */
	private void _oneShotJarInstall(
		ZipInputStream zipInputStream,Path targetPath,
		Set<DeleteMark> deleteThese, Set<CopyMark> overwriteThese,
		Set<CopyMark> createThese) throws Exception {

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (ZipOutputStream zos = new ZipOutputStream(baos)) {
				// copied records the overwritten entries so that overwrite targets missing from
				// the jar can be found after the loop.
				Set<String> copied = new HashSet<>();
				Set<String> deleted = new HashSet<>();
				ZipEntry ze;

				while ((ze = zipInputStream.getNextEntry()) != null) {
					String fileToCheck = ze.getName();

					if (deleteThese.stream().anyMatch(
						x -> x.getFilePath().equals(fileToCheck))) {

						_log.debug(
							"DELE: " + _lpkgToModifyFs + targetPath + "/" + fileToCheck);

						// The backup reads the current entry's original bytes from the input
						// stream, so it has to happen before the next getNextEntry. A name with no
						// backup target aborts the whole rebuild.
						if (_doBackup) {
							String destInBackup =
								_backupMap.get(fileToCheck);

							if (destInBackup == null) {
								throw new LpkgModifierException(
									"Cannot found backup target to " +
										targetPath + fileToCheck);
							}

							// A false result from save is only logged, and the entry is still left
							// out.
							if (!_backup.save(zipInputStream, destInBackup)) {
								_log.debug(
									"Removing " + destInBackup +
										" from the initial backup list //delete");
							}
						}

						deleted.add(fileToCheck);
					}
					else {
						CopyMark cm;

						Optional<CopyMark> any =
							overwriteThese.stream().filter(
								f -> f.getDestination().equals(fileToCheck)).
								findAny();

						if ((cm = any.orElse(null)) != null) {
							_log.debug(
								"OVWR: " + _lpkgToModifyFs + targetPath + "/" +
								cm.getDestination());

							try (InputStream is = Files.newInputStream(
								_sourceZipFs.getPath(
									cm.getSource()))) {

								// The old entry is read for backup before its replacement is
								// written under the same name.
								if (_doBackup) {
									String destInBackup =
										_backupMap.get(fileToCheck);
									if (destInBackup == null) {
										throw new LpkgModifierException(
											"Cannot found backup target to " +
												targetPath + fileToCheck);
									}
									_backup.save(zipInputStream, destInBackup);
								}

								ZipEntry tze = new ZipEntry(
									cm.getDestination());
								zos.putNextEntry(tze);

								// Copies the replacement in 2048-byte chunks until read returns
								// -1.
								byte[] buffer = new byte[2048];
								int size;
								while ((size = is.read(buffer, 0,
									buffer.length)) != -1) {
									zos.write(buffer, 0, size);
								}
								zos.closeEntry();

								copied.add(fileToCheck);
							}
						}
						else {
							any = createThese.stream().
								filter(f -> f.getDestination().equals(fileToCheck))
								.findAny();

							if ((cm = any.orElse(null)) != null) {
								_log.debug(
									"REPL: " + _lpkgToModifyFs + targetPath + "/" + cm.getDestination());

								zos.putNextEntry(
									new ZipEntry(cm.getDestination()));

								Files.copy(
									_sourceZipFs.getPath(cm.getSource()), zos);
								zos.closeEntry();

								// Removing the matched mark stops the final pass from appending
								// the same entry again.
								boolean removed = createThese.removeIf(
									e -> e.getDestination().equals(fileToCheck));

								if (!removed) {
									throw new LpkgModifierException(
										"Cannot remove " + fileToCheck +
											" from createThese");
								}
							}
							else {
								_log.debug(
									"KEEP: " + _lpkgToModifyFs + targetPath + "/" +
										fileToCheck);

								zos.putNextEntry(
									new ZipEntry(fileToCheck));

								byte[] buffer = new byte[2048];
								int size;
								// ZipInputStream.read returns data only up to the end of the
								// current entry, so this loop copies just that entry.
								while (
									((size = zipInputStream.read(buffer)) > 0)) {
									zos.write(buffer, 0, size);
								}
							}

							zos.closeEntry();
						}
					}
				}

				// Overwrite targets never seen in the jar are treated as entries removed by an
				// earlier patch and are added from the source. For example, with overwrite
				// destinations a and b and a jar holding only a, copied is {a}, b is appended, and
				// tempSet ends up empty.
				Set<String> tempSet = overwriteThese.stream().map(
					CopyMark::getDestination).collect(Collectors.toSet());

				tempSet.removeAll(copied);

				Set<String> wasRemovedBefore = new HashSet<>();

				if (!tempSet.isEmpty()) {
					_log.debug("There are leftover files which were removed in a previous patch but they have to be modified now.");

					for (String leftover : tempSet) {
						_log.debug("Copying " + leftover + " from the patch to the bundle");

						Optional<CopyMark> foundOptional = overwriteThese.stream().
							filter(
								cm -> Objects.equals(cm.getDestination(), leftover)).
								findFirst();

						if (foundOptional.isPresent()) {

							CopyMark actual = foundOptional.get();

							zos.putNextEntry(new ZipEntry(actual.getDestination()));
							Files.copy(_sourceZipFs.getPath(actual.getSource()), zos);
							zos.closeEntry();

							wasRemovedBefore.add(leftover);
						}
					}
				}

				tempSet.removeAll(wasRemovedBefore);

				// Any destination still left aborts before targetPath is written, so the jar file
				// is left as it was.
				if (!tempSet.isEmpty()) {
					throw new LpkgModifierException(
						"Cannot overwrite every marked file(s): " + tempSet +
							" to " + targetPath + " while modifying " + _lpkgToModifyFs);
				}

				// Create marks still in the set name entries not yet in the jar, so they are
				// appended at the end.
				for (CopyMark cm : createThese) {
					_log.debug(
						"ADDN: " + _lpkgToModifyFs + targetPath + "/" + cm.getDestination());

					zos.putNextEntry(new ZipEntry(cm.getDestination()));
					Files.copy(
						_sourceZipFs.getPath(cm.getSource()),
						zos);
					zos.closeEntry();
				}

				// Closing here writes the central directory before toByteArray is called.
				zos.close();

				// The whole rebuilt jar is held in memory and only then replaces the file at
				// targetPath.
				Files.copy(
					new ByteArrayInputStream(baos.toByteArray()),
					targetPath, StandardCopyOption.REPLACE_EXISTING);
			}
		}

	}

	private static final Logger _log = LogManager.getLogger(
		LPKGPatcher.class);
	private final Backup _backup;
	/**
	 * Maps entry names inside the jar to their backup targets; it stays null until aJarToInstall
	 * is called.
	 */
	private Map<String, String> _backupMap;
	private boolean _doBackup = true;
	private final List<String> _initialBackupList;
	private Set<JarToInstall> _jarsToInstall;
	private final FileSystem _lpkgToModifyFs;
	private final Path _lpkgToModifyPath;
	private final FileSystem _sourceZipFs;
	private final Path _sourceZipFsPath;

}
