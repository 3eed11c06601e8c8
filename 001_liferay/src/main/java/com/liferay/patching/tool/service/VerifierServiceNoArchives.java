/*
 * Verifies a patch by opening its zip as a file system. It checks the signature of
 * fixpack_documentation.json, then hashes each file in place against the checksums the Patch
 * lists. Names are normalised before lookup: a versioned archive name loses its version, and the
 * first binaries/ segment is dropped. Nested jars are hashed as whole files, and nothing is
 * extracted to temporary files.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.error.patches.InvalidPatchChecksumException;
import com.liferay.patching.tool.error.patches.InvalidPatchSignatureException;
import com.liferay.patching.tool.patches.Patch;
import com.liferay.patching.tool.patches.model.FileChecksum;
import com.liferay.patching.tool.util.ArchiveVersionUtil;
import com.liferay.patching.tool.util.PublicKeyUtil;
import com.liferay.patching.tool.util.SignatureUtil;
import com.liferay.patching.tool.util.ZipUtil;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.DecoderException;

public class VerifierServiceNoArchives implements VerifierService {

	public VerifierServiceNoArchives(
		FileService fileService, SignatureUtil signatureUtil,
		PublicKeyUtil publicKeyUtil, ZipUtil zipUtil) {

		_fileService = fileService;
		_signatureUtilService = signatureUtil;
		_publicKeyUtilService = publicKeyUtil;
		_zipUtilService = zipUtil;
	}

	/**
	 * Checks the fix pack. First, it verifies the signature of the fix pack
	 * documentation. After that it checks all checksums.
	 *
	 * @param patch     - Patch object representing current patch under
	 *                  verification
	 * @param patchesFolderPath   - The path where the patch is stored
	 */
	@Override
	public void verify(Patch patch, String patchesFolderPath)
		throws InvalidPatchChecksumException, InvalidPatchSignatureException {

		String zipFilePath = patch.getZipPath();

		// try-with-resources closes the zip file system after every path read through fs,
		// including when verification fails.
		try (FileSystem fs = _fileService.getFileSystem(zipFilePath)) {
			Path descriptionFileSignPath = fs.getPath(
				"fixpack_documentation.json.sign");

			Path descriptionFilePath = fs.getPath(
				"fixpack_documentation.json");

			Path checksumFilePath = fs.getPath("checksums.json");

			// The signature is checked first, so a failing documentation file stops verification
			// before any checksum is computed.
			_verifySignature(descriptionFilePath, descriptionFileSignPath);

			Set<String> fileList =
				_zipUtilService.listOnlyFilesFromZIP(zipFilePath);

			List<FileChecksum> patchCheckSums = patch.getFileCheckSums();

			// This map is built inside the try, so a duplicate path in the patch checksums, which
			// makes toMap throw, surfaces as an InvalidPatchSignatureException.
			Map<String, String> fileChecksumMap =
				patchCheckSums.stream().collect(
					Collectors.toMap(
						FileChecksum::getFile, FileChecksum::getChecksum));

			fileChecksumMap.put(
				patch.getMainChecksum().getFile(),
				patch.getMainChecksum().getChecksum());

			_verifyChecksumsFileChecksum(
				fileChecksumMap, patch.getName(), checksumFilePath);

			_removeFiles(fileList);

			_verifyChecksums(patch, fs, fileList, fileChecksumMap);
		}
		catch (InvalidPatchChecksumException ipce) {
			throw ipce;
		}
		catch (Exception e) {
			throw new InvalidPatchSignatureException(e);
		}
	}

	/**
	 * replaceFirst takes a regex, but binaries/ contains no special characters. Only the first
	 * occurrence is removed, wherever it appears, so binaries/osgi/x.jar becomes osgi/x.jar.
	 */
	private String _removeBinaries(String fileName) {
		return fileName.replaceFirst("binaries/", "");
	}

	private void _removeFiles(Set<String> fileList) {
		fileList.remove("fixpack_documentation.json");
		fileList.remove("fixpack_documentation.json.sign");
		fileList.remove("checksums.json");
		fileList.remove("renames.json");
		fileList.remove("new_files.json");
		fileList.remove("new_archives.json");
	}

	private void _verifyAChecksum(
			Map<String, String> fileChecksumMap, String patchName,
			String fileName, Path path)
		throws InvalidPatchChecksumException, InvalidPatchSignatureException {

		// The trimmed name is used for both the lookup and the comparison, while error messages
		// show the name as it was passed in.
		String trimmed = _removeBinaries(fileName);

		if (!fileChecksumMap.containsKey(trimmed)) {
			throw new InvalidPatchSignatureException(
				fileName + " is not listed as a valid file in the fix pack. [" +
					patchName + "]");
		}

		String checksum =
			_signatureUtilService.byteArrayToHexString(
				_fileService.getChecksumByPath(path));

		if (!checksum.equals(fileChecksumMap.get(trimmed))) {
			throw new InvalidPatchChecksumException(
				fileName + " is corrupted. [" + patchName + "]");
		}
	}

	private void _verifyChecksums(
			Patch patch, FileSystem fs, Set<String> fileList,
			Map<String, String> fileChecksumMap)
		throws InvalidPatchChecksumException, InvalidPatchSignatureException {

		for (String fileName : fileList) {
			String toVerify = fileName;

			// The version is stripped only for the lookup key. fs.getPath still uses the real
			// entry name, so the bytes are read from the entry that is actually in the zip.
			if (ArchiveVersionUtil.versionedArchive(fileName)) {
				toVerify = ArchiveVersionUtil.removeVersion(fileName);
			}

			_verifyAChecksum(
				fileChecksumMap, patch.getName(), toVerify,
				fs.getPath(fileName));
		}
	}

	private void _verifyChecksumsFileChecksum(
			Map<String, String> fileChecksumMap, String patchName,
			Path checksumPath)
		throws InvalidPatchChecksumException, InvalidPatchSignatureException {

		// checksums.json has no binaries/ prefix, so it is looked up under exactly that name.
		_verifyAChecksum(
			fileChecksumMap, patchName, "checksums.json", checksumPath);
	}

	private void _verifySignature(Path descriptionFile, Path descriptionFileSign)
		throws DecoderException, InvalidKeySpecException,
		       InvalidPatchSignatureException, IOException,
		       NoSuchAlgorithmException {

		byte[] jsonData = _fileService.readByPathToByteArray(
			descriptionFile);

		byte[] jsonSign = _signatureUtilService.hexStringToByteArray(
			_fileService.readByPath(descriptionFileSign));

		_signatureUtilService.verify(
			jsonData, jsonSign, _publicKeyUtilService.get());
	}

	private final FileService _fileService;
	private final PublicKeyUtil _publicKeyUtilService;
	private final SignatureUtil _signatureUtilService;
	private final ZipUtil _zipUtilService;

}
