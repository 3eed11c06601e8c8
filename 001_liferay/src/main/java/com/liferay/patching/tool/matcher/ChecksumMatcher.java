/*
 * Compares the checksum a file has in two lists, a stored set and a patch's set, which the
 * constructor turns into maps from file path to checksum. Versioned archive paths are reduced with
 * ArchiveVersionUtil.removeVersion, so a path can match an entry whose name differs only by
 * version. mismatch reports whether the two sides disagree, and hasStoredChecksum reports whether
 * the stored side has a versioned entry for the path.
 */
package com.liferay.patching.tool.matcher;

import com.liferay.patching.tool.patches.model.FileChecksum;
import com.liferay.patching.tool.util.ArchiveVersionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ChecksumMatcher {

	/**
	 * When a list holds the same path twice, the later checksum overwrites the earlier one in the
	 * map.
	 */
	public ChecksumMatcher(List<FileChecksum> storedChecksums, List<FileChecksum> patchChecksums) {
		_patchChecksums = new HashMap<>();
		storedChecksums.forEach(
			fileChecksum -> {
				_storedChecksums.put(fileChecksum.getFile(), fileChecksum.getChecksum());
			}
		);
		patchChecksums.forEach(
			fileChecksum -> {
				_patchChecksums.put(fileChecksum.getFile(), fileChecksum.getChecksum());
			}
		);

	}

	public boolean hasStoredChecksum(String filePath) {
		String pathToCheck = filePath;
		if (ArchiveVersionUtil.versionedArchive(filePath)) {
			pathToCheck = ArchiveVersionUtil.removeVersion(filePath);
		}

		// Only versioned stored keys are examined here, so an unversioned stored key equal to the
		// path is not counted.
		for (String key : _storedChecksums.keySet()) {


			if (ArchiveVersionUtil.versionedArchive(key)) {
				String keyWithoutVersion = ArchiveVersionUtil.removeVersion(key);
				if (Objects.equals(keyWithoutVersion, pathToCheck)) {
					return true;
				}
			}

		}

		return false;
	}

	public boolean mismatch(String filePathAndNameToCheck) {
		String whichToCheck = filePathAndNameToCheck;
		if (ArchiveVersionUtil.versionedArchive(filePathAndNameToCheck)) {
			whichToCheck = ArchiveVersionUtil.removeVersion(filePathAndNameToCheck);
		}

		// Map lookups need an exact key, so a versioned archive falls back to comparing each
		// versioned key with its version removed.
		String checksumA = _storedChecksums.get(whichToCheck);
		String checksumB = _patchChecksums.get(whichToCheck);
		if (ArchiveVersionUtil.versionedArchive(filePathAndNameToCheck)) {
			if (checksumA == null) {
				checksumA = _findMatch(_storedChecksums.entrySet().iterator(), whichToCheck);
			}
			if (checksumB == null) {
				checksumB = _findMatch(_patchChecksums.entrySet().iterator(), whichToCheck);
			}
		}


		// A path absent from both maps gives null on both sides and so no mismatch, while a path
		// present on only one side is a mismatch.
		return !Objects.equals(checksumA, checksumB);
	}

	/**
	 * Returns the value of the first versioned key whose unversioned form equals the path. When
	 * one archive is present in several versions, HashMap iteration order decides which one is
	 * returned.
	 */
	private String _findMatch(Iterator<Map.Entry<String, String>> it, String pathToMatch) {
		while (it.hasNext()) {
			Map.Entry<String, String> nextEntry = it.next();

			if (ArchiveVersionUtil.versionedArchive(nextEntry.getKey())) {
				String keyWithoutVersion = ArchiveVersionUtil.removeVersion(nextEntry.getKey());
				if (Objects.equals(keyWithoutVersion, pathToMatch)) {
					return nextEntry.getValue();
				}
			}
		}
		return null;
	}

	private Map<String, String> _patchChecksums;

	private Map<String, String> _storedChecksums = new HashMap<>();


}
