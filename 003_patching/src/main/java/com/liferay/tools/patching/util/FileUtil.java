/*
 * Static file helpers for the patching tool, built on TrueVFS, whose TFile paths can reach inside
 * jar, war, zip and lpkg archives. They read and write text as UTF-8, copy, list and delete files,
 * compare files by manifest Checksum or MD5, and refresh a cached patching-tool-info.xml from a
 * remote server with a conditional GET. Several methods call TVFS.umount before treating a path
 * differently or retrying, so pending archive changes are synced first. appendFile and
 * removeFileContent both stage their result in a temp file and copy it back over the target.
 * appendFile also uses a static set of target paths so that each target gets the delimiter header
 * only once per JVM.
 */
package com.liferay.tools.patching.util;

import aQute.bnd.header.OSGiHeader;
import aQute.bnd.header.Parameters;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.ProxyManager;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.filter.DirectoryFilter;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TConfig;
import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;
import net.java.truevfs.access.TFileOutputStream;
import net.java.truevfs.access.TFileReader;
import net.java.truevfs.access.TPath;
import net.java.truevfs.access.TVFS;
import net.java.truevfs.comp.zipdriver.JarDriver;
import net.java.truevfs.comp.zipdriver.ZipDriver;
import net.java.truevfs.kernel.spec.FsSyncException;
import net.java.truevfs.kernel.spec.FsSyncWarningException;

import org.apache.log4j.Logger;

public class FileUtil {
	/**
	 * Builds the appended file in one temp file: the patch file is copied in and read, the temp
	 * file is then overwritten with the portal file, the new block is appended, and the result is
	 * copied back. A missing patch file reads as null and is treated as empty text.
	 */
	public static void appendFile(TFile patchedFile, TFile portalFile, String filename) throws IOException {
		TFile tempFile = new PTFile(File.createTempFile("patching-tool", ".properties")).getFile();
		tempFile.deleteOnExit();
		copy(patchedFile, tempFile);

		String fileInPatchContents = read(tempFile);

		if (fileInPatchContents == null) {
			fileInPatchContents = "";
		}

		StringBuffer stringToAppend = new StringBuffer();

		// The block starts with two line separators, then the optional header, then the patch
		// text, so the added text is set off from the existing content.
		stringToAppend.append(StringPool.LINE_SEPARATOR + StringPool.LINE_SEPARATOR);

		_appendDelimiterHeader(portalFile, stringToAppend);

		stringToAppend.append(fileInPatchContents);

		// The portal file must exist because it is the source of the next copy.
		if (!portalFile.exists()) {
			portalFile.createNewFile();
		}

		copy(portalFile, tempFile);

		write(tempFile, stringToAppend.toString(), false, true);

		copy(tempFile, portalFile);
	}

	public static void appendStringToFile(String content, String path) throws IOException {
		appendStringToFile(content, new TFile(path));
	}

	/**
	 * Null or empty content returns before anything is created, so no empty file appears.
	 * Otherwise the text is appended as UTF-8 through write with append set to true.
	 */
	public static void appendStringToFile(String content, TFile file) throws IOException {
		if ((content == null) || content.equals("")) {
			return;
		}

		if (!file.exists()) {
			file.createNewFile();
		}

		write(file, content, false, true);
	}

	/**
	 * Unmounting first syncs and drops any mounted view of the archive, so the returned
	 * non-archive TFile reads the raw bytes at the canonical path.
	 */
	public static TFile archiveAsAFile(TFile f) throws Exception {
		TVFS.umount(f);

		_log.debug(f.getCanonicalPath() + " will be read as a file, not an " + "archive");

		return new TFile(f.getCanonicalPath()).toNonArchiveFile();
	}

	/**
	 * If the file does not exist, the check moves to its parent directory, and only a missing
	 * parent raises FileNotFoundException. Each failed check unmounts all archives and sleeps 100
	 * ms. The method gives up when i reaches 4, which is after four failed checks and about 0.4 s
	 * of waiting.
	 */
	public static boolean canWrite(TFile file) throws InterruptedException, IOException {
		int i = 0;

		if (!file.exists()) {
			String filePath = file.getCanOrAbsPath();

			file = new PTFile(file.getParentFile()).getFile();

			if (!file.exists()) {
				throw new FileNotFoundException("File not found: " + filePath);
			}
		}

		while (!file.canWrite()) {
			_log.debug("Doesn't have write permission to file " + file.getCanonicalPath());
			_log.debug("Umounting everything, waiting 0.1 sec and trying again.");

			TVFS.umount();

			Thread.sleep(100);

			i++;

			_log.debug("Iteration #" + i + " is over.");

			if (i > 3) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Unmounting everything before the detector is swapped syncs archives mounted under the old
	 * extension set, so they are not reused under the new one.
	 */
	public static void changeArchiveDetector(TArchiveDetector detector)
		throws FsSyncException, FsSyncWarningException {

		TVFS.umount();
		TConfig.current().setArchiveDetector(detector);
		_log.debug("Archive detection is set to the following extensions: " + detector.getExtensions());
	}

	public static void closeFileInputStream(FileInputStream fis) {
		closeQuietly(fis);
	}

	public static void closeFileInputStream(TFileInputStream fis) {
		closeQuietly(fis);
	}

	/**
	 * Null entries are skipped and IOExceptions from close are swallowed, so every closeable in
	 * the array gets a close attempt.
	 */
	public static void closeQuietly(Closeable... closeables) {
		for (Closeable c : closeables) {
			if (c != null) {
				try {
					c.close();
				}
				catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Parent directories are created only for a plain destination that does not yet exist. Both
	 * ends are then turned into non-archive files, so an archive is copied as one byte file. cp_p
	 * copies and preserves file attributes; if it throws, cp_r is tried instead.
	 */
	public static void copy(TFile src, TFile dst) throws IOException {
		if (!dst.exists() && (dst.getEnclArchive() == null)) {
			dst.getParentFile().mkdirs();
		}

		src = src.toNonArchiveFile();
		dst = dst.toNonArchiveFile();

		try {
			src.cp_p(dst);
		}
		catch (Exception e) {
			src.cp_r(dst);
		}
	}

	/**
	 * Missing parent directories are created. An IOException is raised if createNewFile reports
	 * that the file already exists. The unmount afterwards syncs the new entry when the path lies
	 * inside an archive.
	 */
	public static TFile createNewFile(String path) throws IOException {
		TFile file = new PTFile(path).getFile();

		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		if (!file.createNewFile()) {
			throw new IOException("The file name already exists");
		}

		TVFS.umount(file);
		return file;
	}

	/**
	 * rm_r removes a file or a whole directory tree. A failure is logged at debug level and then
	 * rethrown.
	 */
	public static void delete(TFile file) throws IOException {
		try {
			file.rm_r();
		}
		catch (IOException ioe) {
			_log.debug(ioe.toString() + " : Cannot delete " + file.getCanOrAbsPath() + ". Skipping.");

			throw ioe;
		}
	}

	/**
	 * Deletion is depth-first, with children removed before their directory. Because of the
	 * short-circuit &&, once one child fails, later siblings are not attempted and the result is
	 * false. A path that does not exist counts as success.
	 */
	public static boolean deleteRecursively(String directory) {
		TFile path = new PTFile(directory).getFile();

		if (!path.exists()) {
			return true;
		}

		boolean ret = true;

		if (path.isDirectory()) {
			for (File f : path.listFiles()) {
				ret = ret && deleteRecursively(f.getPath());
			}
		}

		return ret && path.delete();
	}

	/**
	 * Streams the URL into the local file in 1 KB chunks. On any failure both streams are closed
	 * and the partial local file is deleted before the exception is rethrown.
	 */
	public static void downloadFile(String remoteFileName, TFile localFile) throws Exception {
		URL url = new URL(remoteFileName);

		TFileOutputStream fos = null;

		InputStream  is = null;

		try {
			fos = new TFileOutputStream(localFile);

			URLConnection conn = url.openConnection();

			is = conn.getInputStream();

			byte[] buf = new byte[1024];

			int bytesRead = -1;

			while ((bytesRead = is.read(buf)) != -1) {
				fos.write(buf, 0, bytesRead);
			}

			is.close();

			fos.close();
		}
		catch (Exception e) {
			if (is != null) {
				is.close();
			}

			if (fos != null) {
				fos.close();
			}

			delete(localFile);

			throw e;
		}
	}

	public static boolean folderExists (String name) {
		TFile file = new PTFile(name).getFile();

		if (file.exists() && file.isDirectory()) {
			return true;
		}

		return false;
	}

	/**
	 * The DigestInputStream updates the MD5 digest as bytes pass through it, so reading the stream
	 * to its end is enough to compute the digest. The method returns null only when MD5 is
	 * unavailable.
	 */
	public static byte[] getChecksum(TFile file) throws Exception {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			try (InputStream is = new TFileInputStream(file);
				DigestInputStream dis = new DigestInputStream(is, md)) {

				byte[] buf = new byte[1024];

				while (dis.read(buf) > 0) {
					//read into md the bytes needed to compute the digest
				}

				dis.close();

				is.close();

				return md.digest();
			}
		}
		catch (NoSuchAlgorithmException nsae) {
			_log.error(nsae, nsae);

			return null;
		}
	}

	/**
	 * Recursively adds every entry that is not a plain directory to the collection, including
	 * symlinked directories, which are not descended into. A path that cannot be listed adds
	 * nothing.
	 */
	public static void listFiles(Collection<TFile> files, String path) throws IOException {
		TFile root = new PTFile(path).getFile();

		TFile[] list = root.listFiles();

		if (list == null) {
			return;
		}

		for (TFile f : list) {
			if (isPlainDir(f)) {
				listFiles(files, f.getAbsolutePath());
			}
			else {
				files.add(f);
			}
		}
	}

	/**
	 * Counting a symlink to a directory as not plain keeps listFiles from following links, so a
	 * cyclic link cannot make it recurse without end.
	 */
	public static boolean isPlainDir(TFile file) throws IOException {
		return file.isDirectory() && !Files.isSymbolicLink(new TPath(file));
	}

	/**
	 * Compares only the lowercased last extension: "A.JAR" matches, but "a.jar.bak" does not.
	 */
	public static boolean isJarFile(String path) {
		return getExtension(path.toLowerCase()).equals(".jar");
	}

	public static boolean isPropertiesFile(String path) {
		return getExtension(path.toLowerCase()).equals(".properties");
	}

	/**
	 * Returns the main manifest attributes only for a .jar whose Bundle-SymbolicName header yields
	 * a non-blank first name, and null otherwise. A temporary TConfig limits archive detection to
	 * zip/lpkg and ear/war/jar while META-INF/MANIFEST.MF is read through the jar path. Closing
	 * the TConfig restores the previous configuration.
	 */
	public static Attributes getModuleAttributes(TFile file) {
		if (!isJarFile(file.getCanOrAbsPath())) {
			return null;
		}

		String manifestPath = file.getCanOrAbsPath() + "/" + "META-INF/MANIFEST.MF";

		Manifest manifest = null;

		try (TConfig config = TConfig.open()) {
			config.setArchiveDetector(
				new TArchiveDetector(
					TArchiveDetector.NULL,
					new Object[][] {
						{"zip|lpkg", new ZipDriver()},
						{"ear|war|jar", new JarDriver()}
					}
				)
			);

			try (InputStream inputStream = new TFileInputStream(manifestPath)) {
				manifest = new Manifest(inputStream);
			}
			catch (IOException ioe) {
				// An unreadable manifest only logs; manifest stays null and the method returns
				// null.
				_log.debug("Cannot read manifest file: " + manifestPath);
			}
		}

		if (manifest == null) {
			return null;
		}

		Attributes attributes = manifest.getMainAttributes();

		String bundleSymbolicNameAttributeValue = attributes.getValue("Bundle-SymbolicName");

		// The header is parsed into clauses keyed by name. For example, "a.b.c;singleton:=true"
		// yields the single key "a.b.c".
		Parameters bundleSymbolicNameMap = OSGiHeader.parseHeader(bundleSymbolicNameAttributeValue);

		Set<String> bundleSymbolicNameSet = bundleSymbolicNameMap.keySet();

		if (bundleSymbolicNameSet.isEmpty()) {
			return null;
		}

		Iterator<String> bundleSymbolicNameIterator = bundleSymbolicNameSet.iterator();

		String bundleSymbolicName = bundleSymbolicNameIterator.next();

		if (StringUtil.isNull(bundleSymbolicName)) {
			return null;
		}

		return attributes;
	}

	/**
	 * Returns the text from the last dot on, dot included, so "x.tar.gz" gives ".gz". A dot in a
	 * directory name also counts: "dir.v1/file" gives ".v1/file". A null name or one without a dot
	 * gives "".
	 */
	public static String getExtension(String filename) {
		if (filename == null) {
			return "";
		}

		int extensionIndex = filename.lastIndexOf(".");

		if (extensionIndex != -1) {
			return filename.substring(extensionIndex);
		}

		return "";
	}

	/**
	 * basePath is the folder's absolute path passed through StringUtil.concatPathSeparator. Its
	 * length is later cut from each file's absolute path, which yields paths relative to the
	 * folder in Unix form.
	 */
	public static String[] getFileList(TFile path) throws IOException {
		List<String> files = new ArrayList<String>();

		String basePath = StringUtil.concatPathSeparator(path.getAbsolutePath());

		_getFileList(path, basePath, files);

		return files.toArray(new String[files.size()]);
	}

	/**
	 * Takes the text after the last '/', and otherwise after the last '\'. A separator at index 0
	 * is not used, so "/x" is returned unchanged.
	 */
	public static String getFileName(String path) {
		int sep = path.lastIndexOf("/");

		if (sep > 0) {
			return path.substring(sep + 1);
		}

		sep = path.lastIndexOf("\\");

		if (sep > 0) {
			return path.substring(sep + 1);
		}

		return path;
	}

	/**
	 * A null path gives null. Otherwise only the entry names accepted by DirectoryFilter are
	 * returned.
	 */
	public static String[] getFolderList(String path) {
		if (path == null) {
			return null;
		}

		File file = new PTFile(path).getFile();

		return file.list(new DirectoryFilter());
	}

	/**
	 * Copies the main attributes into a String map keyed by header name, skipping null values.
	 */
	public static Map<String, String> getManifestMap(JarFile file) throws Exception {
		Map<String, String> manifest = new HashMap<String, String>();

		Attributes attributes = file.getManifest().getMainAttributes();

		for (Object attribute : attributes.keySet()) {
			Object value = attributes.get(attribute);

			if (value != null) {
				manifest.put(attribute.toString(), value.toString());
			}
		}

		return manifest;
	}

	/**
	 * Parses a bare manifest file rather than a jar. The stream is closed in finally, even when
	 * parsing fails.
	 */
	public static Map<String, String> getManifestMap(TFile file) throws Exception {
		TFileInputStream fis = null;

		Map<String, String> manifest = new HashMap<String, String>();

		try {
			fis = new TFileInputStream(file);

			Attributes attributes = new Manifest(fis).getMainAttributes();

			for (Object attribute : attributes.keySet()) {
				Object value = attributes.get(attribute);

				if (value != null) {
					manifest.put(attribute.toString(), value.toString());
				}
			}
		}
		finally {
			if (fis != null) {
				fis.close();
			}
		}

		return manifest;
	}

	/**
	 * Inserts ".portal" before the last extension, so "view.jsp" becomes "view.portal.jsp". A name
	 * without a dot, or whose only dot is at index 0, gets ".portal" appended instead. lastIndexOf
	 * on the full path ensures that only the final path component is replaced.
	 */
	public static TFile getPortalJspBackupFile(TFile portalJspFile) {
		String fileName = portalJspFile.getName();
		String filePath = portalJspFile.toString();
		int fileNameIndex = fileName.lastIndexOf('.');

		if (fileNameIndex > 0) {
			int filePathIndex = filePath.lastIndexOf(fileName);

			fileName = fileName.substring(0, fileNameIndex) + ".portal" + fileName.substring(fileNameIndex);

			filePath = filePath.substring(0, filePathIndex) + fileName;
		}
		else {
			filePath += ".portal";
		}

		return new PTFile(filePath).getFile();
	}

	/**
	 * Without a configured OSGi base path nothing qualifies. Otherwise a .jar, .war or .zip path
	 * qualifies if its Unix-normalized form contains the base path, or if the raw path contains
	 * the literal MODULES_BASE_PATH token.
	 */
	public static boolean isModuleFWFullFile(String path) {
		if (StringUtil.isNull(Configuration.getOSGiBasePath())) {
			return false;
		}

		String extension = FileUtil.getExtension(path);

		if (!(extension.equalsIgnoreCase(".jar") ||
				extension.equalsIgnoreCase(".war") ||
				extension.equalsIgnoreCase(".zip"))) {

			return false;
		}

		String normalizedPath = StringUtil.pathNormalizeToUnix(path);

		if (normalizedPath.contains(Configuration.getOSGiBasePath())) {
			return true;
		}

		if (path.contains("MODULES_BASE_PATH")) {
			return true;
		}

		return false;
	}

	/**
	 * Rejects reserved device names such as CON, NUL, COM1-9 and LPT1-9, with or without an
	 * extension. It also rejects the characters <>:"/\|?*, control characters, and a name ending
	 * in a space or dot, and it requires at least one character. For example, "nul.txt" fails and
	 * "patches" passes. The pattern is compiled on every call.
	 */
	public static boolean isValidFolderName(String text) {
		Pattern pattern = Pattern.compile("^(?!(?:CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\.[^.]*)?$)[^<>:\"/\\\\|?*\\x00-\\x1F]*[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]$",
				Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.UNICODE_CASE);

		return pattern.matcher(text).matches();
	}

	public static void printFile(String file) throws IOException {
		printFile(file, FileUtil.class.getClassLoader());
	}

	/**
	 * Resolves the resource through the given class loader and prints it line by line, decoded as
	 * UTF-8, to standard output.
	 */
	public static void printFile(String file, ClassLoader classLoader) throws IOException {
		URL resource = classLoader.getResource(file);

		BufferedReader contentReader = null;

		try {
			contentReader = new BufferedReader(
				new InputStreamReader(
					(InputStream)resource.getContent(), "UTF-8"));

			String line = null;

			while ((line = contentReader.readLine()) != null) {
				System.out.println(line);
			}
		}
		finally {
			if (contentReader != null) {
				contentReader.close();
			}
		}
	}

	/**
	 * Returns null when the file is missing and "" for an empty file. Text is read 1024 chars at a
	 * time.
	 */
	public static String read(TFile file) throws IOException {
		if (!file.exists()) {
			return null;
		}

		StringBuffer fileData = new StringBuffer(100);

		try (TFileReader fr = new TFileReader(file);
			BufferedReader reader = new BufferedReader(fr)) {

			int read = 1024;
			char[] buf = new char[read];

			int numRead = 0;

			while ((numRead = reader.read(buf)) != -1) {
				fileData.append(String.valueOf(buf, 0, numRead));

				buf = new char[read];
			}
		}

		return fileData.toString();
	}

	/**
	 * Keeps line order and blank lines, trimming each line; a missing file gives null.
	 */
	public static List<String> readIntoList(TFile file) throws IOException {
		if (!file.exists()) {
			return null;
		}

		List<String> data = new ArrayList<String> ();

		try (TFileReader fr = new TFileReader(file);
			BufferedReader reader = new BufferedReader(fr)) {

			String line;

			while ((line = reader.readLine()) != null) {
				data.add(line.trim());
			}
		}

		return data;
	}

	/**
	 * Keeps only non-blank trimmed lines, collapsing duplicates and losing order; a missing file
	 * gives null.
	 */
	public static Set<String> readIntoSet(TFile file) throws IOException {
		if (!file.exists()) {
			return null;
		}

		Set<String> data = new HashSet<String> ();

		try (TFileReader fr = new TFileReader(file);
			BufferedReader reader = new BufferedReader(fr)) {

			String line;

			while ((line = reader.readLine()) != null) {
				if (!"".equals(line.trim())) {
					data.add(line.trim());
				}
			}
		}

		return data;
	}

	public static byte[] readToByteArray(TFile file) throws IOException {
		if (!file.exists()) {
			return null;
		}

		// The buffer is sized from file.length(), and readFully must fill it exactly or throw
		// EOFException.
		byte[] fileData = new byte[(int)file.length()];

		try (TFileInputStream fis = new TFileInputStream(file);
			DataInputStream dis = new DataInputStream(fis)) {

			dis.readFully(fileData);
		}

		return fileData;
	}

	/**
	 * Removes from the portal file every line whose trimmed text equals any non-blank trimmed line
	 * of the patch file; removeAll drops every occurrence. A missing or empty file on either side
	 * only logs and leaves the portal file untouched. Surviving lines are written back trimmed and
	 * joined with the platform line separator.
	 */
	public static void removeFileContent(TFile patchedFile, TFile portalFile) throws IOException {
		Set<String> patchedFileContent = readIntoSet(patchedFile);

		if ((patchedFileContent == null) || patchedFileContent.isEmpty()) {
			_log.debug("Problem with " + patchedFile.getCanonicalPath());

			return;
		}

		List<String> portalFileContent = readIntoList(portalFile);

		if ((portalFileContent == null) || portalFileContent.isEmpty()) {
			_log.debug("Problem with " + portalFile.getCanonicalPath());

			return;
		}

		TFile tempFile = new PTFile(File.createTempFile("patching-tool", ".properties")).getFile();

		portalFileContent.removeAll(patchedFileContent);

		write(tempFile, portalFileContent);

		copy(tempFile, portalFile);

		tempFile.deleteOnExit();
	}

	/**
	 * Two .jar files are compared by the Checksum attribute of their manifests. Any other pair is
	 * compared by length and then by MD5 of the raw bytes.
	 */
	public static boolean sameFile(TFile file1, TFile file2) throws Exception {
		boolean jarFiles = false;

		if (getExtension(file1.getName()).equalsIgnoreCase(".jar") &&
			getExtension(file2.getName()).equalsIgnoreCase(".jar")) {

			jarFiles = true;
		}

		boolean sameFile = false;

		if (jarFiles) {
			Map<String, String> manifestFile1 = null;
			Map<String, String> manifestFile2 = null;

			byte errorCounter = 0;

			// If the jar cannot be opened in place, a non-archive copy in a temp file is tried.
			// Only a second failure counts as an error.
			try (JarFile jarFile1 = new JarFile(file1)) {
				manifestFile1 = getManifestMap(jarFile1);
			}
			catch (Exception e) {
				_log.debug("Error during opening jar file: " + file1.getCanonicalPath() + ". Trying again...");

				//Retry on a plain temporary copy of the file
				TFile tempFile1 = new PTFile(File.createTempFile("pt-same-1", ".tmp")).getFile();

				copy(file1.toNonArchiveFile(), tempFile1);

				try (JarFile tempJarFile1 = new JarFile(tempFile1.toNonArchiveFile())) {
					manifestFile1 = getManifestMap(tempJarFile1);
				}
				catch (Exception ex) {
					_log.error("Error during matching files. File: " + file1.getCanonicalPath(), ex);

					errorCounter++;
				}
				finally {
					tempFile1.deleteOnExit();
				}
			}

			try (JarFile jarFile2 = new JarFile(file2)) {
				manifestFile2 = getManifestMap(jarFile2);
			}
			catch (Exception e) {
				_log.debug("Error during opening jar file: " + file2.getCanonicalPath() + ". Trying again...");

				//Retry on a plain temporary copy of the file
				TFile tempFile2 = new PTFile(File.createTempFile("pt-same-2", ".tmp")).getFile();

				copy(file2.toNonArchiveFile(), tempFile2);

				try (JarFile tempJarFile2 = new JarFile(tempFile2.toNonArchiveFile())) {
					manifestFile2 = getManifestMap(tempJarFile2);
				}
				catch (Exception ex) {
					_log.error("Error during matching files. File: " + file2.getCanonicalPath(), ex);

					errorCounter++;
				}
				finally {
					tempFile2.deleteOnExit();
				}
			}

			// Exactly one unreadable jar means the files differ. Two unreadable jars raise an
			// exception. Zero errors falls through to the checksum comparison.
			switch (errorCounter) {
				case 1: {
					return false;
				}
				case 2:
					throw new Exception("Error when opening both files");
			};

			String file1Checksum = manifestFile1.get("Checksum");
			String file2Checksum = manifestFile2.get("Checksum");

			// If both Checksum values are missing, the jars count as the same. If exactly one is
			// missing, they differ. Otherwise the two strings must be equal.
			if (StringUtil.isNull(file1Checksum) && StringUtil.isNull(file2Checksum)) {
				sameFile = true;
			}
			else if (!StringUtil.isNull(file1Checksum) && !StringUtil.isNull(file2Checksum)){
				if (file1Checksum.equals(file2Checksum)) {
					sameFile = true;
				}
			}
		}
		else {
			// Differing lengths return false before any hashing is done.
			if (file1.length() != file2.length()) {
				return false;
			}

			byte[] checksum1 = getChecksum(file1.toNonArchiveFile());
			byte[] checksum2 = getChecksum(file2.toNonArchiveFile());

			return Arrays.equals(checksum1, checksum2);
		}

		return sameFile;
	}

	/**
	 * Makes sure a cache folder exists under the working directory, then refreshes
	 * patching-tool-info.xml and returns true. Timeouts and proxy status 407 add a logged hint
	 * before the exception is rethrown.
	 */
	public static boolean updateCacheFolder() throws Exception {
		TFile folder = new PTFile(System.getProperty("user.dir") + "/" + "cache").getFile();

		_initCacheFolder(folder);

		try {
			_updatePatchingInformationXML(folder);

			return true;
		}
		catch (Exception e) {
			if (e instanceof SocketTimeoutException) {
				_log.warn("Connection timeout. More than " + Configuration.getConnectionTimeout() + "ms elapsed.");

				_log.info("You can specify the connection timeout by setting the 'connection.timeout' property in the Patching Tool configuration");
			}
			else if (e instanceof ConnectException) {
				if (e.getMessage().contains(String.valueOf(407))) {
					_log.warn("HTTP Status-Code 407: Proxy Authentication Required.\r\n"
						+ "Set the proxy authentication parameters in the Patching Tool configuration");
				}
			}

			throw e;
		}
	}

	/**
	 * Overwrites the file, writing each line followed by the line separator in UTF-8. An empty
	 * collection yields an empty file.
	 */
	public static void write(TFile file, Collection<String> lines) throws IOException {
		TFileOutputStream fos = null;

		try {
			fos = new TFileOutputStream(file);

			for (String line : lines) {
				fos.write(line.getBytes("UTF-8"));

				fos.write(StringPool.LINE_SEPARATOR.getBytes("UTF-8"));
			}
		}
		finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	public static void write(TFile file, String text) throws IOException {
		write(file, text, false);
	}

	public static void write(TFile file, String text, boolean lazy) throws IOException {
		write(file, text, lazy, false);
	}

	/**
	 * Parent directories are created first. With lazy set and the file present, nothing is written
	 * when the content already equals text, so the modification time is left alone. append adds
	 * the text at the end instead of replacing the content.
	 */
	public static void write(TFile file, String text, boolean lazy, boolean append) throws IOException {
		if (file.getParent() != null) {
			file.getParentFile().mkdirs();
		}

		if (lazy && file.exists()) {
			String content = read(file);

			if (content.equals(text)) {
				return;
			}
		}

		try (TFileOutputStream fos = new TFileOutputStream(file, append);
			Writer writer = new OutputStreamWriter(fos, "UTF-8")) {

			writer.write(text);
		}
	}

	/**
	 * .sql targets never get the header. Any other path gets it only the first time it is seen in
	 * this JVM, as tracked in _appendedWithHeader.
	 */
	private static void _appendDelimiterHeader(TFile portalFile, StringBuffer sb) {
		if (portalFile.getName().endsWith(".sql")) {
			return;
		}

		if (!_appendedWithHeader.contains(portalFile.getAbsolutePath())) {
			sb.append(
				"##" + StringPool.LINE_SEPARATOR +
			"## Changes appended by patching tool" + StringPool.LINE_SEPARATOR +
			"##" + StringPool.LINE_SEPARATOR +
			StringPool.LINE_SEPARATOR);

			_appendedWithHeader.add(portalFile.getAbsolutePath());
		}
	}

	/**
	 * Unlike listFiles, this recurses on isDirectory alone and does not check for symbolic links.
	 */
	private static void _getFileList(TFile folder, String basePath, List<String> files) throws IOException {
		TFile[] children = folder.listFiles();

		for (File file : children) {
			if (file.isDirectory()) {
				_getFileList(new PTFile(file).getFile(), basePath, files);
			}
			else {
				String fullPath = file.getAbsolutePath();

				files.add(StringUtil.pathNormalizeToUnix(fullPath.substring(basePath.length())));
			}
		}
	}

	/**
	 * A failed mkdirs raises IOException, so the later download never writes into a missing
	 * folder.
	 */
	private static void _initCacheFolder(TFile folder) throws IOException {
		if (!folder.exists()) {
			_log.debug("Cache folder does not exist. \r\n" + "  * Creating: " + folder.getCanonicalPath());

			if (!folder.mkdirs()) {
				throw new IOException("\r\n  *  Not able to create the cache folder: " + folder);
			}
		}
	}

	/**
	 * Sends If-Modified-Since with the local file's modification time, or -1 when the file is
	 * absent. A 200 response re-downloads the file through downloadFile, which opens a second
	 * connection. A 304 response keeps the local copy. Any other code raises ConnectException,
	 * which updateCacheFolder inspects for status 407.
	 */
	private static void _updatePatchingInformationXML(TFile cacheFolder) throws Exception {
		TFile patchingInfoXML = new PTFile(cacheFolder.getCanonicalPath() + "/" + "patching-tool-info.xml").getFile();

		long localLastModified = -1;

		if (patchingInfoXML.exists()) {
			localLastModified = patchingInfoXML.lastModified();
		}

		String patchingInfoURL = PUBLIC_URL_PREFIX + "patching-tool-info.xml";

		URL url = new URL(patchingInfoURL);

		long remoteLastModified = -1;

		HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();

		httpCon.setIfModifiedSince(localLastModified);

		httpCon.setConnectTimeout(Configuration.getConnectionTimeout());
		httpCon.setReadTimeout(Configuration.getConnectionTimeout());

		int responseCode = httpCon.getResponseCode();

		if (responseCode == 200) {
			// Last-Modified is read only to log a missing or malformed value; 0 is the default
			// returned when the field cannot be read.
			remoteLastModified = httpCon.getHeaderFieldDate("Last-Modified", 0);

			if (remoteLastModified == 0) {
				_log.debug("Last-Modified field is missing or malformed.");
			}

			httpCon.disconnect();

			downloadFile(patchingInfoURL, patchingInfoXML);
		}
		else if (responseCode == 304 ){
			httpCon.disconnect();

			_log.debug(patchingInfoXML.getCanonicalPath() + " is up to date.");
		}
		else {
			httpCon.disconnect();

			throw new ConnectException("Unexpected response code: " + responseCode);
		}
	}

	private static Logger _log = Logger.getLogger(FileUtil.class);

	/**
	 * Absolute paths that have already received the appended-changes header in this JVM.
	 */
	private static Set<String> _appendedWithHeader = new HashSet<String>();

	/**
	 * Built once when the class initializes, from the protocol ProxyManager reports; file names
	 * are appended directly after it.
	 */
	public final static String PUBLIC_URL_PREFIX = ProxyManager.getProtocol().concat("://files.vendor.example/public/support/");
}
