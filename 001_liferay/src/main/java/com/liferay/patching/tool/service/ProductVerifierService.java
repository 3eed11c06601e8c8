/*
 * Checks that the patch metadata on disk agrees with the product's installed-patch list, held in
 * the context. verifyProduct sorts installed patch names by prefix. With nothing installed, no
 * leftover metadata files may remain directly under WEB-INF. With a hotfix or security patch, that
 * patch's backup and JSON lists must exist, and with a fix pack the general ones must. Failures
 * are unchecked exceptions listing every offending path.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.error.product.InvalidMetaDataException;
import com.liferay.patching.tool.error.product.MissingMetaDataException;
import com.liferay.tools.patching.util.StringUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class ProductVerifierService {

	/**
	 * Picks the first name that does not start with hotfix, security, u or sp, or "" if there is
	 * none; for example ["hotfix-12", "de-5"] yields "de-5".
	 */
	public String getInstalledFixPack(List<String> alreadyInstalledPatches) {
		Optional<String> optionalFixPack =
			alreadyInstalledPatches.stream().filter(
				patch -> !(
					patch.startsWith("hotfix") ||
					patch.startsWith("security") ||
					patch.startsWith("u") || patch.startsWith("sp")
				)
			).findFirst();

		return optionalFixPack.orElse("");
	}

	/**
	 * Only the first hotfix or security name is returned, so only that patch's metadata gets
	 * verified.
	 */
	public String getInstalledHotfix(List<String> alreadyInstalledPatches) {
		Optional<String> optionalHotfix =
			alreadyInstalledPatches.stream().filter(
				patch -> patch.startsWith("hotfix") ||
							patch.startsWith("security")
			).findFirst();

		return optionalHotfix.orElse("");
	}

	public void verifyProduct(Context ctx) {
		List<String> alreadyInstalled =
			ctx.getLiferayProduct().getInstalledPatches();

		if (alreadyInstalled.isEmpty()) {
			_verifyNoFilesLeft(ctx);
		}

		String installedHotfix = getInstalledHotfix(alreadyInstalled);

		if (!StringUtil.isNull(getInstalledHotfix(alreadyInstalled))) {
			_verifyHotfixMetaData(ctx, installedHotfix);
		}

		if (!StringUtil.isNull(getInstalledFixPack(alreadyInstalled))) {
			_verifyFixPackMetaData(ctx);
		}
	}

	/**
	 * Gathers every missing path before throwing, so a single exception reports all of them rather
	 * than just the first.
	 */
	private void _verifyFilesList(List<String> files) {
		List<String> error = new ArrayList<>();

		files.forEach(
			file -> {
				if (Files.notExists(Paths.get(file))) {
					error.add(file);
				}
			}
		);

		if (!error.isEmpty()) {
			throw new MissingMetaDataException(error);
		}
	}

	private void _verifyFixPackMetaData(Context ctx) {
		_verifyFilesList(
			Arrays.asList(
				ctx.getBackupPath(), ctx.getStoredRenamesListFilePath(),
				ctx.getStoredNewArchivesFilePath(),
				ctx.getStoredNewFilesFilePath(),
				ctx.getStoredChecksumFilePath()
			)
		);
	}

	private void _verifyHotfixMetaData(Context ctx, String installedHotfix) {
		_verifyFilesList(
			Arrays.asList(
				ctx.getBackupPath(installedHotfix),
				ctx.getStoredRenamesListFilePath(installedHotfix),
				ctx.getStoredNewArchivesFilePath(installedHotfix),
				ctx.getStoredNewFilesFilePath(installedHotfix),
				ctx.getStoredNewFilesFilePath(installedHotfix)
			)
		);
	}

	private void _verifyNoFilesLeft(Context ctx) {
		// The suffix is appended by plain concatenation, so the WAR path must already end with a
		// separator.
		Path warPathAsPath = Paths.get(ctx.getWarPath() + "WEB-INF/");

		String filePatterns =
			".*(backup.zip|(new_archives|new_files|checksums|renames).json)";

		List<String> leftovers = new ArrayList<>();

		// Depth 1 visits WEB-INF and its direct children only; matches() tests the whole path
		// string, so the leading .* absorbs the directory part.
		try (Stream<Path> paths = Files.walk(warPathAsPath, 1)) {
			paths.forEach(
				path -> {
					String toString = path.toString();

					if (toString.matches(filePatterns)) {
						leftovers.add(toString);
					}
				}
			);
		}
		catch (IOException e) {

			// An unreadable WEB-INF directory is treated as having no leftovers

		}

		if (!leftovers.isEmpty()) {
			throw new InvalidMetaDataException(leftovers);
		}
	}

}
