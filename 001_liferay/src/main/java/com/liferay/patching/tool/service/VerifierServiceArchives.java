/*
 * Verifies the patch zip found in patchesFolderPath. It first checks the signature of
 * fixpack_documentation.json, then compares the checksum of every file, including files inside
 * nested jars, with the checksums the Patch lists. Each file is extracted to a temporary file
 * through ZipUtil and hashed with FileService. A file missing from the expected list fails as a
 * signature error, and a hash mismatch fails as a checksum error.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.error.patches.InvalidPatchChecksumException;
import com.liferay.patching.tool.error.patches.InvalidPatchSignatureException;
import com.liferay.patching.tool.patches.Patch;
import com.liferay.patching.tool.patches.model.FileChecksum;
import com.liferay.patching.tool.util.PublicKeyUtil;
import com.liferay.patching.tool.util.SignatureUtil;
import com.liferay.patching.tool.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.DecoderException;

public class VerifierServiceArchives implements VerifierService {

	public VerifierServiceArchives(
		FileService fileService, SignatureUtil signatureUtil,
		PublicKeyUtil publicKeyUtil, ZipUtil zipUtil) {

		_fileServiceService = fileService;
		_signatureUtilService = signatureUtil;
		_publicKeyUtilService = publicKeyUtil;
		_zipUtilService = zipUtil;
	}

	/**
	 * Checks the fix pack. First, it verifies the signature of the fix pack
	 * documentation. After that it checks all checksums.
	 *
	 * @param patch     - Patch object representing current patch under verification
	 * @param patchesFolderPath   - The path where the patch is stored
	 */
	@Override
	public void verify(Patch patch, String patchesFolderPath)
		throws InvalidPatchChecksumException, InvalidPatchSignatureException {

		String zipPath = (patchesFolderPath + "/" + patch.getName());
		String descriptionFileName = "fixpack_documentation.json";

		// Expected checksums are keyed by path inside the zip. Collectors.toMap throws
		// IllegalStateException on a duplicate path, and because this runs before the try, that
		// exception is not wrapped. The main checksum is added next and replaces any entry with
		// the same file name.
		Map<String, String> fileChecksumMap =
			patch.getFileCheckSums().stream().collect(Collectors.toMap(
				FileChecksum::getFile, FileChecksum::getChecksum));

		fileChecksumMap.put(
			patch.getMainChecksum().getFile(),
			patch.getMainChecksum().getChecksum());

		try {
			File descriptionFile =
				File.createTempFile(descriptionFileName, null);

			File descriptionFileSign = File.createTempFile(
				descriptionFileName + ".sign", null);

			descriptionFile.deleteOnExit();
			descriptionFileSign.deleteOnExit();

			_zipUtilService.copyFileInZIPtoFile(
				zipPath + ".zip", descriptionFileName,
				descriptionFile);
			_zipUtilService.copyFileInZIPtoFile(
				zipPath + ".zip", (descriptionFileName + ".sign"),
				descriptionFileSign);

			// The signature is checked before any checksum, so a documentation file that fails the
			// check stops verification before the file list is read.
			_verifySignature(descriptionFile, descriptionFileSign);

			Set<String> fileList =
				_zipUtilService.listOnlyFilesFromZIP(zipPath + ".zip");

			// Each jar entry is replaced by its inner files, named as the jar path, then /, then
			// the inner path, so each file in a nested jar is hashed separately.
			fileList.addAll(_getEntriesInNestedJar(zipPath, fileList));

			_verifyChecksumsFileChecksum(
				fileChecksumMap, patch.getName(), patchesFolderPath);

			// checksums.json was verified on its own just above. It and the other metadata files
			// are now dropped, so the final loop checks only payload files.
			_removeFiles(fileList);

			_verifyChecksum(
				fileChecksumMap, fileList, patch.getName(), patchesFolderPath);
		}
		catch (InvalidPatchChecksumException ipce) {
			throw ipce;
		}
		catch (Exception e) {
			throw new InvalidPatchSignatureException(e);
		}
	}

	/**
	 * Example: lib/a.jar holding com/A.class and META-INF/MANIFEST.MF yields
	 * lib/a.jar/com/A.class, and the manifest is never checked. fileList is only read inside the
	 * loop and pruned afterwards, so the set is not changed while it is being iterated.
	 */
	private Set<String> _getEntriesInNestedJar(
			String zipPath, Set<String> fileList)
		throws IOException {

		Set<String> jarFileList = new HashSet<>();

		String entryToRemoveFromFileList = null;

		for (String entry : fileList) {

			if (!entry.endsWith(".jar")) {
				continue;
			}

			File jar = File.createTempFile(new File(entry).getName(), null);
			jar.deleteOnExit();

			_zipUtilService.copyFileInZIPtoFile(
				zipPath + ".zip", entry, jar);

			Set<String> entries =
				_zipUtilService.listOnlyFilesFromZIP(jar.getAbsolutePath());

			entries.remove("META-INF/MANIFEST.MF");

			jarFileList.addAll(
				entries.stream().map(
					f -> entry + "/" + f
				).collect(
					Collectors.toSet()
				));

			entryToRemoveFromFileList = entry;
		}

		// Every jar seen in the loop is removed from fileList.
		if (entryToRemoveFromFileList != null) {
			fileList.removeIf(e -> e.endsWith(".jar"));
		}

		return jarFileList;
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
			Map<String, String> fileChecksumMap, String name,
			String patchesFolderPath, String fileName)
		throws InvalidPatchChecksumException, InvalidPatchSignatureException,
		   IOException {

		// A file present in the zip but absent from the expected map is reported as a signature
		// failure, not a checksum failure.
		if (!fileChecksumMap.containsKey(fileName)) {
			throw new InvalidPatchSignatureException(
				fileName + " is not listed as a valid file in the fix pack. [" +
					name + "]");
		}

		File file = File.createTempFile(
			"patch-" + new File(fileName).getName(), null);

		file.deleteOnExit();

		String zipPath = patchesFolderPath + "/" + name + ".zip";

		// Any name containing .class takes the class-specific copy. This includes nested entries
		// such as lib/a.jar/com/A.class.
		if (fileName.contains(".class")) {
			_zipUtilService.copyClassFileInZIPToFile(zipPath, fileName, file);
		}
		else {
			_zipUtilService.copyFileInZIPtoFile(zipPath, fileName, file);
		}

		String checksum =
			_signatureUtilService.byteArrayToHexString(
				_fileServiceService.getChecksum(file));

		// The computed hash is rendered as hex and compared as an exact string, so the listed
		// checksum must use the same hex form.
		if (!checksum.equals(fileChecksumMap.get(fileName))) {
			throw new InvalidPatchChecksumException(
				fileName + " is corrupted. [" + name + "]");
		}
	}

	private void _verifyChecksum(
			Map<String, String> fileChecksumMap, Collection<String> fileList,
			String name, String patchesFolderPath)
		throws InvalidPatchChecksumException, InvalidPatchSignatureException,
		   IOException {

		for (String fileName : fileList) {
			_verifyAChecksum(
				fileChecksumMap, name, patchesFolderPath, fileName);
		}
	}

	private void _verifyChecksumsFileChecksum(
			Map<String, String> fileChecksumMap, String name,
			String patchesFolderPath)
		throws InvalidPatchChecksumException, InvalidPatchSignatureException,
		   IOException {

		_verifyAChecksum(
			fileChecksumMap, name, patchesFolderPath, "checksums.json");
	}

	private void _verifySignature(File descriptionFile, File descriptionFileSign)
		throws DecoderException, InvalidKeySpecException,
		       InvalidPatchSignatureException, IOException,
		       NoSuchAlgorithmException {

		byte[] jsonData = _fileServiceService.readToByteArray(descriptionFile);

		byte[] jsonSign = _signatureUtilService.hexStringToByteArray(
			_fileServiceService.read(descriptionFileSign));

		_signatureUtilService.verify(
			jsonData, jsonSign, _publicKeyUtilService.get());
	}

	private final FileService _fileServiceService;
	private final PublicKeyUtil _publicKeyUtilService;
	private final SignatureUtil _signatureUtilService;
	private final ZipUtil _zipUtilService;

}
