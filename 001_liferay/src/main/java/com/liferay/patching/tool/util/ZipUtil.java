/*
 * Reads entries of zip archives: copying an entry to a file, copying a class out of a jar nested
 * inside the archive, reading an entry as UTF-8 text, and listing entry names. Each method opens
 * its own ZipFile in try-with-resources and closes it before returning; the nested-jar methods
 * extract the inner jar to a temporary file and pass that file to copyFileInZIPtoFile.
 */
package com.liferay.patching.tool.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

	public void copyClassFileInZIPToFile(
			String zipPath, String filePathInZip, File file)
		throws IOException {

		try (ZipFile zipFile = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			// filePathInZip joins the outer entry and the inner one at ".jar/":
			// "WEB-INF/lib/a.jar/com/x/Y.class" gives jarName "WEB-INF/lib/a.jar" and
			// classFileName "com/x/Y.class".
			String jarName = filePathInZip.substring(
				0, filePathInZip.lastIndexOf(".jar") + 4);

			String classFileName = filePathInZip.substring(
				filePathInZip.lastIndexOf(".jar/") + 5);

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				// When no entry carries jarName, the method returns without writing anything.
				if (jarName.equals(entry.getName())) {
					File jar = File.createTempFile(jarName, null);

					// The extracted jar is removed only when the JVM exits.
					jar.deleteOnExit();

					Files.copy(
						zipFile.getInputStream(entry), jar.toPath(),
						StandardCopyOption.REPLACE_EXISTING);

					copyFileInZIPtoFile(jar.getPath(), classFileName, file);

					return;
				}
			}
		}
	}

	/**
	 * Works like copyClassFileInZIPToFile, but destination is itself used as the target file path.
	 */
	public void copyClassFileInZIPToGivenFolder(
			String zipPath, String filePathInZip, String destination)
		throws IOException {

		try (ZipFile zipFile = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			String jarName = filePathInZip.substring(
				0, filePathInZip.lastIndexOf(".jar") + 4);

			String classFileName = filePathInZip.substring(
				filePathInZip.lastIndexOf(".jar/") + 5);

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				if (jarName.equals(entry.getName())) {
					File jar = File.createTempFile(jarName, null);

					jar.deleteOnExit();

					Files.copy(
						zipFile.getInputStream(entry), jar.toPath(),
						StandardCopyOption.REPLACE_EXISTING);

					File file = new File(destination);

					copyFileInZIPtoFile(jar.getPath(), classFileName, file);

					return;
				}
			}
		}
	}

	public void copyFileInZIPtoFile(
			String zipPath, String filePathInZip, File file)
		throws IOException {

		try (ZipFile zipFile = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			// Find the file in the zip

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				// Only the first entry with exactly this name is copied, overwriting file; if none
				// matches, file is left untouched and no error is raised.
				if (filePathInZip.equals(entry.getName())) {

					// Copying file

					Files.copy(
						zipFile.getInputStream(entry), file.toPath(),
						StandardCopyOption.REPLACE_EXISTING);

					break;
				}
			}
		}
	}

	/***
	 *  Fetch file contents within the zip archive
	 *
	 * @param zipPath path to zip archive
	 * @param filePathInZip path to file within zip
	 * @return string file contents
	 * @throws IOException thrown by ZipFile constructor if the zipPath is
	 * invalid
	 */
	public String getFileContentInZIP(String zipPath, String filePathInZip)
		throws IOException {

		try (ZipFile zipFile = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			// Find the file in the zip

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				if (entry.getName().equals(filePathInZip)) {

					// Get the file content

					return _getContentOfInputStream(zipFile.getInputStream(entry));
				}
			}

			// null means no entry had this exact name.
			return null;
		}
	}

	public Set<String> getFileListFromZIP(String zipPath) throws IOException {
		// Entry names include directories, which end in "/"; the set drops duplicate names.
		try (ZipFile zipFile = new ZipFile(zipPath)) {
			Stream<? extends ZipEntry> zS = zipFile.stream();

			// The stream must be collected here, while the ZipFile is still open.
			return zS.map(ZipEntry::getName).collect(Collectors.toSet());
		}
	}

	/***
	 * List only the files from the zip archive, leaving out the entries
	 * that are directories.
	 *
	 * @param zipPath <code>String</code> path to zip archive
	 * @return <code>Set</code> of file paths
	 * @throws IOException thrown when ZipFile constructor fails
	 */
	public Set<String> listOnlyFilesFromZIP(String zipPath) throws IOException {
		try (ZipFile zipFile = new ZipFile(zipPath)) {
			// isDirectory is true for entry names ending in "/".
			return zipFile.stream(
			).filter(
				ze -> !ze.isDirectory()
			).map(
				ZipEntry::getName
			).collect(
				Collectors.toSet()
			);
		}
	}

	private String _getContentOfInputStream(InputStream inputStream)
		throws IOException {

		StringBuilder textBuilder = new StringBuilder();

		// Closing the reader also closes the entry stream; malformed UTF-8 bytes are replaced
		// rather than raising an error.
		try (Reader reader = new BufferedReader(
				new InputStreamReader(
					inputStream,
					Charset.forName(StandardCharsets.UTF_8.name())))) {

			int c;

			// Reading one char at a time goes through the BufferedReader, so each read does not
			// hit the entry stream.
			while ((c = reader.read()) != -1) {
				textBuilder.append((char)c);
			}
		}

		return textBuilder.toString();
	}

}
