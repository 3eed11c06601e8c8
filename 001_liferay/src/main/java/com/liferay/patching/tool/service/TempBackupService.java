/*
 * Copies the OSGi base, war and global lib directories into a temporary directory, and can later
 * restore them from it or delete it. The temp directory is created when the object is constructed.
 * createTempBackup must run before revertToTempBackup, and deleteTempBackup ends the cycle. Each
 * directory is stored under its last path segment, so the three directories need distinct final
 * names.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.context.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TempBackupService {

	public void createTempBackup(Context context) {
		_copyDirToTemp(context.getOSGiBasePath());
		_copyDirToTemp(context.getWarPath());
		_copyDirToTemp(context.getGlobalLibPath());
	}

	public void deleteTempBackup() {
		try {
			FileUtils.deleteDirectory(_tempDirPath.toFile());
		}
		catch (IOException e) {
			_log.error("Cannot delete temp dir!" + e);
			throw new IllegalStateException("Cannot delete temp dir! " + e);
		}
	}

	public Path getTempDirPath() {
		return _tempDirPath;
	}

	public void revertToTempBackup(Context context) {
		_copyDirFromTemp(context.getOSGiBasePath());
		_copyDirFromTemp(context.getWarPath());
		_copyDirFromTemp(context.getGlobalLibPath());
	}

	public void setTempDirPath(Path tempDirPath) {
		_tempDirPath = tempDirPath;
	}

	/**
	 * Strips one trailing slash, then finds the backup by the last path segment. For
	 * /opt/app/osgi/ the source is <temp>/osgi and the copy target is /opt/app. The destination is
	 * deleted first so that files added since the backup do not survive the restore. Paths must
	 * use / as the separator.
	 */
	private void _copyDirFromTemp(String destDir) {
		try {
			if (destDir.endsWith("/")) {
				destDir = destDir.substring(0, destDir.length() - 1);
			}

			File src =
				new File(
					_tempDirPath.toString() +
						destDir.substring(destDir.lastIndexOf("/")));
			File dst = new File(destDir.substring(0, destDir.lastIndexOf("/")));

			File destDirAsFile = new File(destDir);

			FileUtils.deleteDirectory(destDirAsFile);

			FileUtils.copyDirectoryToDirectory(src, dst);
		}
		catch (IOException e) {
			_log.error("Cannot copy to " + destDir + " from temp dir!" + e);
			throw new IllegalStateException(
				"Cannot copy to " + destDir + " from temp dir! " + e);
		}
	}

	private void _copyDirToTemp(String srcDir) {
		try {
			FileUtils.copyDirectoryToDirectory(
				new File(srcDir), _tempDirPath.toFile());
		}
		catch (IOException e) {
			_log.error("Cannot copy " + srcDir + " to temp dir!" + e);
			throw new IllegalStateException(
				"Cannot copy " + srcDir + " to temp dir! " + e);
		}
	}

	private Path _createTempDir() {
		try {
			return Files.createTempDirectory("tempBackup");
		}
		catch (IOException e) {
			_log.error("Cannot create temp dir!" + e);
			throw new IllegalStateException("Cannot create temp dir! " + e);
		}
	}

	private static final Logger _log = LogManager.getLogger(
		TempBackupService.class);

	/**
	 * Created by the field initializer, so a failure to create the temp directory makes
	 * construction throw IllegalStateException.
	 */
	private Path _tempDirPath = _createTempDir();

}
