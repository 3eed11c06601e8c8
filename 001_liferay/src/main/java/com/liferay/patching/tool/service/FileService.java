package com.liferay.patching.tool.service;

import com.liferay.patching.tool.backup.Backup;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.patching.tool.error.InvalidPathException;
import com.liferay.patching.tool.error.patches.InvalidPatchChecksumException;
import com.liferay.patching.tool.translator.PathTranslator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to provide utility methods to operating with files, disks,
 * and filesystems.
 */
public class FileService {

    /**
     * Copies the contents of a file to a destination, creating directories to
     * the destination if necessary.
     *
     * @param  sourceFile the source file
     * @param  destinationFile the destination file
     * @throws IOException if a problem occurs copying the file
     */
    public void copy(File sourceFile, File destinationFile) throws IOException {
        // An existing destination is overwritten. Directories are only created when the
        // destination is absent.
        if (!destinationFile.exists()) {
            File parentDirectory = destinationFile.getParentFile();

            if (parentDirectory != null) {
                parentDirectory.mkdirs();
            }
        }

        try (BufferedInputStream bufferedInputStream =
                new BufferedInputStream(new FileInputStream(sourceFile));
             BufferedOutputStream bufferedOutputStream =
                new BufferedOutputStream(
                    new FileOutputStream(destinationFile))) {

            byte[] buffer = new byte[1024];

            int numBytes = 0;

            while ((numBytes = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, numBytes);
            }

            destinationFile.setLastModified(sourceFile.lastModified());
        } catch (IOException ioe) {
            // The message is logged at error level and the stack trace at debug level before
            // rethrowing.
            _log.error(ioe);
            _log.debug(ioe, ioe);

            throw ioe;
        }
    }

    /**
     * Copies a file from a Zip based filesystem to a base filesystem and
     * translates the path to the new base filesystem.
     *
     * @param  patchZipFs the Zip based patch filesystem
     * @param  phParentFilePath the "ph" path of the parent file to copy
     * @param  pathTranslator the path translation tool to convert "ph" paths to
     *         file system paths
     * @throws InvalidPathException if a problem occurs translating a "ph" path
     *         to a file system path
     * @throws IOException if a problem occurs copying the file
     */
    public void copyFile(
            FileSystem patchZipFs, String phParentFilePath,
            PathTranslator pathTranslator)
        throws InvalidPathException, IOException {

        // Patch contents live under the "binaries/" prefix inside the zip, while the translator
        // takes the bare "ph" path.
        Path patchFilePath = patchZipFs.getPath(
            "binaries/" + phParentFilePath);

        String filePathInPortal = pathTranslator.patcherToPortal(
            phParentFilePath);

        Path filePPathInPortal = Paths.get(filePathInPortal);

        Path portalDirectory = filePPathInPortal.getParent();

        if (portalDirectory != null) {
            // createDirectories throws FileAlreadyExistsException only when something that is not
            // a directory occupies the path. That case is logged and the copy is still attempted.
            try {
                Files.createDirectories(portalDirectory);
            } catch (FileAlreadyExistsException faee) {
                _log.debug(portalDirectory + " already exists");
            }
        }

        Files.copy(
            patchFilePath, filePPathInPortal,
            StandardCopyOption.REPLACE_EXISTING);
    }

    public boolean copyFileAndSave(
            FileSystem patchZipFs, String phParentFilePath, Backup backup,
            PathTranslator pathTranslator)
        throws InvalidPathException, IOException {

        String filePathInPortal = pathTranslator.patcherToPortal(
            phParentFilePath);

        // The current portal file is handed to the backup before anything is overwritten. The
        // returned flag comes straight from Backup.save.
        boolean isNewFile = backup.save(
            Paths.get(filePathInPortal), Paths.get(phParentFilePath));

        // The patch entry is written only when a file is already present at the portal path;
        // otherwise nothing is copied and only the backup result is returned.
        if (Files.exists(Paths.get(filePathInPortal))) {
            Path patchFilePath = patchZipFs.getPath(
                "binaries/" + phParentFilePath);

            Files.copy(
                patchFilePath, Paths.get(filePathInPortal),
                StandardCopyOption.REPLACE_EXISTING);
        }

        return isNewFile;
    }

    public void copyFileBetweenFileSystems(
            FileSystem srcFileSystem, FileSystem dstFileSystem,
            String completeFileName, String fileName)
        throws IOException {

        Path sourceFilePath = srcFileSystem.getPath(
            "binaries/" + completeFileName);

        Path destinationPath = dstFileSystem.getPath(fileName);

        // For a top-level entry the parent is the separator path, which already exists, so
        // createDirectories is skipped.
        Path destinationFileParentPath = _getParent(
            dstFileSystem, destinationPath);

        if ((destinationFileParentPath != null) &&
            !Files.exists(destinationFileParentPath)) {

            Files.createDirectories(destinationFileParentPath);
        }

        Files.copy(
            sourceFilePath, destinationPath,
            StandardCopyOption.REPLACE_EXISTING);
    }

    public boolean copyFileBetweenFileSystemsAndSave(
            FileSystem fileSystemPathSrc, FileSystem fileSystemPathDest,
            String fileName, String pathPartialToCopy, Backup backup)
        throws IOException {

        Path sourceFilePath = fileSystemPathSrc.getPath(
            "binaries/" + fileName);

        Path destinationPath = fileSystemPathDest.getPath(pathPartialToCopy);

        // The existing destination is saved before it is replaced. No parent directories are
        // created here, so the destination's parent must already exist.
        boolean isNewFile = backup.save(
            destinationPath, Paths.get(fileName));

        Files.copy(
            sourceFilePath, destinationPath,
            StandardCopyOption.REPLACE_EXISTING);

        return isNewFile;
    }

    public boolean copyFileContentBetweenFileSystemsAndSave(
            FileSystem fileSystemPathSrc, FileSystem fileSystemPathDest, 
            String phParentFile, String pathPartialToCopy, Backup backup)
        throws IOException {

        Path destinationFilePath =
            fileSystemPathDest.getPath(pathPartialToCopy);

        Path sourceFilePath = fileSystemPathSrc.getPath(
            "binaries/" + phParentFile);

        String contents;

        // Joining with "\n" normalises line endings and ends every line with one, so "a\r\nb" is
        // written as "a\nb\n": a manifest ignores a last line without one. Malformed UTF-8
        // surfaces as an UncheckedIOException during the collect, before the backup is touched.
        try (Stream<String> lines = Files.lines(
                sourceFilePath, StandardCharsets.UTF_8)) {

            contents = lines.collect(Collectors.joining("\n", "", "\n"));
        }

        boolean isNewFile = backup.save(
            destinationFilePath, Paths.get(phParentFile));

        // With only TRUNCATE_EXISTING given, the file is not created: the destination must already
        // exist, or a NoSuchFileException is thrown after the backup was saved.
        Files.write(
            destinationFilePath, contents.getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.TRUNCATE_EXISTING);

        return isNewFile;
    }

    public void copyFileContentBetweenPaths(
            Path sourceFilePath, Path destinationFilePath)
        throws IOException {

        String contents;

        try (Stream<String> lines = Files.lines(
                sourceFilePath, StandardCharsets.UTF_8)) {

            contents = lines.collect(Collectors.joining("\n", "", "\n"));
        }

        Files.write(
            destinationFilePath, contents.getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Deletes a file if it exists.
     *
     * @param  file the File to delete
     * @throws IOException if the given File could not be deleted
     */
    public void delete(File file) throws IOException {
        try {
            // A missing file is not an error. A non-empty directory makes deleteIfExists throw,
            // and that exception is rethrown after logging.
            Files.deleteIfExists(file.toPath());
        } catch (IOException ioe) {
            _log.debug(
                ioe.toString() + " : Cannot delete " + file.getAbsolutePath() +
                    ". Skipping.");

            throw ioe;
        }
    }

    /**
     * Downloads a file by URL.
     *
     * @param  remoteFileName the URL of the remote file to download
     * @param  localFile the local file to write download to
     * @throws Exception if a problem occurs downloading the file
     */
    public void downloadFile(String remoteFileName, File localFile)
        throws Exception {

        URL url = new URL(remoteFileName);

        FileOutputStream fos = null;
        InputStream is = null;

        try {
            // The local file is opened, and so created or truncated, before the connection is
            // made. Any failure below therefore leaves a file that must be removed.
            fos = new FileOutputStream(localFile);

            URLConnection urlConnection = url.openConnection();

            is = urlConnection.getInputStream();

            byte[] buf = new byte[1024];

            int bytesRead;

            while ((bytesRead = is.read(buf)) != -1) {
                fos.write(buf, 0, bytesRead);
            }

            is.close();
            fos.close();
        } catch (Exception e) {
            if (is != null) {
                is.close();
            }

            if (fos != null) {
                fos.close();
            }

            // A failed download never leaves a partial file behind; the original exception is
            // rethrown after cleanup.
            delete(localFile);

            throw e;
        }
    }

    public Set<Path> filterFiles(Set<Path> files, String extension) {
        Stream<Path> fPs = files.parallelStream();

        // This is a plain suffix test on the whole path string, so pass the dot: "jar" also
        // matches "xjar". An empty extension keeps every path.
        return fPs.filter(
            f -> f.toString().endsWith(extension)
        ).collect(
            Collectors.toCollection(HashSet::new)
        );
    }

    /**
     * Checks to see if the folder exists on disk.
     *
     * @param  path the absolute path of the folder
     * @return true if the path points to a valid directory, false otherwise
     */
    public boolean folderExists(String path) {
        File file = new File(path);

        // isDirectory already implies existence; any non-directory path gives false.
        if (file.exists() && file.isDirectory()) {
            return true;
        }

        return false;
    }

    /**
     * Creates a SHA256 checksum of a given file
     *
     * @param  file the {@link File} to calculate the checksum of
     * @return byte[] the computed SHA256 checksum
     * @throws InvalidPatchChecksumException if a problem occurs calculating the
     *         checksum
     */
    public byte[] getChecksum(File file)
        throws InvalidPatchChecksumException {

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            try (InputStream is = new FileInputStream(file);
                 DigestInputStream dis = new DigestInputStream(is, md)) {

                byte[] buf = new byte[1024];

                // Reading through the stream feeds the digest
                while (dis.read(buf) > 0) {
                }
            }

            return md.digest();
        } catch (IOException | NoSuchAlgorithmException ex) {
            _log.error(ex, ex);

            throw new InvalidPatchChecksumException(ex);
        }
    }

    /**
     * Creates a SHA256 checksum of a given file
     *
     * @param  path the path of a file to calculate the checksum of
     * @return byte[] the computed SHA256 checksum
     * @throws InvalidPatchChecksumException if an error occurs calculating the
     *         checksum or accessing the file
     */
    public byte[] getChecksumByPath(Path path)
        throws InvalidPatchChecksumException {

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            try (InputStream is = Files.newInputStream(path);
                 DigestInputStream dis = new DigestInputStream(is, md)) {

                byte[] buf = new byte[1024];

                // Reading through the stream feeds the digest
                while (dis.read(buf) > 0) {
                }
            }

            return md.digest();
        } catch (IOException | NoSuchAlgorithmException ex) {
            _log.error(ex, ex);

            throw new InvalidPatchChecksumException(ex);
        }
    }

    public FileSystem getFileSystem(String workDirPath)
        throws IOException, URISyntaxException {

        Map<String, String> env = new HashMap<>();

        env.put("create", "true");

        Path jarFilePath = Paths.get(workDirPath);

        // Builds a "jar:file:" URI from the absolute path, e.g. "/tmp/work.zip" gives
        // "jar:file:/tmp/work.zip". With "create" set to "true", a missing archive is created
        // empty. Opening the same archive twice without closing the first file system throws
        // FileSystemAlreadyExistsException.
        URI uri = new URI("jar:file", jarFilePath.toUri().getPath(), null);

        return FileSystems.newFileSystem(uri, env);
    }

    public Set<Path> listFiles(String folder) throws IOException {
        // Only regular files are kept, so directories are dropped. If the folder is itself a file,
        // that file is the only result.
        try (Stream<Path> fW = Files.walk(Paths.get(folder))) {
            return fW.filter(
                file -> Files.isRegularFile(file)
            ).collect(
                Collectors.toCollection(HashSet::new)
            );
        }
    }

    public void printFile(String resource) throws IOException {
        System.out.println(readResource(resource));
    }

    /**
     * Returns the string contents of a given file if it exists.
     *
     * @param  file the file
     * @return String the contents of the file if the file exists, null
     *         otherwise
     */
    public String read(File file) throws IOException {
        // A missing file gives null, while an empty file gives "". Characters are decoded with the
        // platform default charset.
        if (!file.exists()) {
            return null;
        }

        StringBuffer fileData = new StringBuffer(100);

        try (FileReader fr = new FileReader(file);
             BufferedReader reader = new BufferedReader(fr)) {

            char[] buf = new char[1024];

            int numRead = 0;

            while ((numRead = reader.read(buf)) != -1) {
                String readData = String.valueOf(buf, 0, numRead);

                fileData.append(readData);

                buf = new char[1024];
            }
        }

        return fileData.toString();
    }

    public String readByInputStream(InputStream resource) throws IOException {
        BufferedReader in = null;

        String content;

        try {
            InputStreamReader reader = new InputStreamReader(
                resource, StandardCharsets.UTF_8);

            in = new BufferedReader(reader);

            // Any failure while decoding, including malformed UTF-8, is rethrown as an
            // IOException. The given stream is always closed here, so callers cannot reuse it.
            Stream<String> lines = in.lines();

            content = lines.collect(Collectors.joining("\n"));
        } catch (Exception e) {
            throw new IOException("Could not read resource", e);
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return content;
    }

    /**
     * Returns a string object built from the given path.
     *
     * @param  path the path.
     * @return String the contents of the file if the file exists
     * @throws IOException if a problem occurs reading the file
     */
    public String readByPath(Path path) throws IOException {
        // Decodes with the platform default charset, not UTF-8.
        byte[] bytes = Files.readAllBytes(path.toAbsolutePath());

        return new String(bytes);
    }

    /**
     * Returns a byte array built from the given path.
     *
     * @param  path the path.
     * @return byte[] the contents of the file if the file exists
     * @throws IOException if a problem occurs reading the file
     */
    public byte[] readByPathToByteArray(Path path) throws IOException {
        return Files.readAllBytes(path.toAbsolutePath());
    }

    public String readResource(String resource) throws IOException {
        _log.debug("Reading file " + resource);

        // Resources are resolved through this class's loader, so names are absolute and take no
        // leading slash.
        ClassLoader classLoader = getClass().getClassLoader();

        InputStream urlAsInputStream = classLoader.getResourceAsStream(
            resource);

        if (urlAsInputStream == null) {
            throw new FileNotFoundException(resource + " file is not found!");
        }

        return readByInputStream(urlAsInputStream);
    }

    /**
     * Returns a byte array that contains the contents of the given file if the
     * file exists.
     *
     * @param  file the file
     * @return byte[] the contents of the file if the file exists, null
     *         otherwise
     * @throws IOException if a problem occurs reading the file
     */
    public byte[] readToByteArray(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }

        // The array is sized from the length at this moment. If the file shrinks before it is
        // read, readFully throws EOFException; bytes added afterwards are not read.
        byte[] fileData = new byte[(int)file.length()];

        try (FileInputStream fis = new FileInputStream(file);
             DataInputStream dis = new DataInputStream(fis)) {

            dis.readFully(fileData);
        }

        return fileData;
    }

    public void removeFile(String phParentFile, PathTranslator pathTranslator)
        throws InvalidPathException, IOException {

        String filePathInPortal = pathTranslator.patcherToPortal(phParentFile);

        Files.deleteIfExists(Paths.get(filePathInPortal));
    }

    public boolean removeFileAndSave(Backup backup, String phParentFile,
            PathTranslator pathTranslator)
        throws InvalidPathException, IOException {
        String deleteFilePathInPortal = pathTranslator.patcherToPortal(
            phParentFile);

        // Saving before deleting keeps a copy of the file so the removal can be restored; a
        // missing file is still passed to the backup.
        boolean isNewFile = backup.save(
            Paths.get(deleteFilePathInPortal), Paths.get(phParentFile));

        Files.deleteIfExists(Paths.get(deleteFilePathInPortal));

        return isNewFile;
    }

    public void removeFileFromFileSystem(
            FileSystem targetFileSystem,
            String pathPartialToRemove)
        throws IOException {

        Path fileNameOfRemovedFile = targetFileSystem.getPath(
            pathPartialToRemove);

        Files.deleteIfExists(fileNameOfRemovedFile);
    }

    public boolean removeFileFromFileSystemAndSave(
            FileSystem targetFileSystem,
            String fileName,
            String pathPartialToRemove,
            Backup backup)
        throws IOException {

        Path fileNamePath = targetFileSystem.getPath(pathPartialToRemove);

        // The file is saved to the backup before it is removed from the target file system.
        boolean isNewFile = backup.save(fileNamePath, Paths.get(fileName));

        Files.deleteIfExists(fileNamePath);

        return isNewFile;
    }

    /**
     * @param  props - The properties object to be stored
     * @param  propsFile - The path where will be storing the file
     * @throws Exception if a problem occurs storing the properties
     */
    public void storeProperties(Properties props, String propsFile)
        throws Exception {

        File propertiesFile = new File(propsFile);

        try (FileOutputStream fos = new FileOutputStream(propertiesFile)) {
            // An existing file is replaced. The empty comment still writes a "#" line before the
            // timestamp line.
            props.store(fos, "");
        } catch (Exception e) {
            _log.debug(e, e);

            throw e;
        }
    }

    /**
     * Writes a list of strings to a given file.
     *
     * @param  file the file to write to
     * @param  lines the lines of text to write
     * @throws IOException a problem occurs writing to the file
     */
    public void write(File file, Collection<String> lines) throws IOException {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);

            // Every line, including the last, is followed by the line separator. An empty
            // collection leaves an empty file.
            for (String line : lines) {
                fos.write(line.getBytes("UTF-8"));

                fos.write(
                    StringPool.LINE_SEPARATOR.getBytes("UTF-8"));
            }
        }
        finally
        {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Writes a string to a file.
     *
     * @param  file the file to write to
     * @param  content the string to write
     * @throws IOException if a problem occurs writing to the file
     */
    public void write(File file, String content) throws IOException {
        write(file, content, false);
    }

    /**
     * Writes a string to a file.
     *
     * @param  file the file to write to
     * @param  content the string to write
     * @param  lazy only write to the file it does not exist or the contents in
     *         the file differ from the given content
     * @throws IOException if a problem occurs writing to the file
     */
    public void write(File file, String content, boolean lazy)
        throws IOException {

        write(file, content, lazy, false);
    }

    /**
     * Writes a string to a file.
     *
     * @param  file the file to write to
     * @param  content the string to write
     * @param  lazy only write to the file it does not exist or the contents in
     *         the file differ from the given content
     * @param  append {@code true} if bytes should be written to the end of the
     *         file, otherwise {@code false} if bytes should replace the
     *         contents of the file
     * @throws IOException if a problem occurs writing to the file
     */
    public void write(File file, String content, boolean lazy, boolean append)
        throws IOException {

        // Parent directories are created first so that opening the stream does not fail on a
        // missing folder.
        if (file.getParent() != null) {
            File parentDirectory = file.getParentFile();

            parentDirectory.mkdirs();
        }

        // With lazy set, an existing file whose content equals the new string is left untouched,
        // even when append is true; otherwise content is appended or replaces the file.
        if (lazy && file.exists()) {
            String currentContent = read(file);

            if (currentContent.equals(content)) {
                return;
            }
        }

        try (FileOutputStream fos = new FileOutputStream(file, append);
             Writer writer = new OutputStreamWriter(
                fos, "UTF-8")) {

            writer.write(content);
        }
    }


    /**
     * Returns a path built from the file system's separator instead of null when the path has a
     * single name, so callers always get a non-null parent.
     */
    private Path _getParent(FileSystem fileSystem, Path path) {
        Path parent = path.getParent();

        if (parent == null) {
            return Paths.get(fileSystem.getSeparator());
        }

        return parent;
    }

    private static Logger _log = LogManager.getLogger(FileService.class);

}
