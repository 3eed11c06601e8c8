/*
 * Static file helpers for the patching tool, built on TrueVFS so that paths running through JAR,
 * WAR or ZIP archives can be read and written like folders. Editing helpers stage content in a
 * temporary file and copy it back with copyFileOrDir: appendPatchContent does this for appends,
 * and removeListedLines does it for line removal. readLines and readNonEmptyLines supply the line
 * collections those edits use. TrueVFS mounts are global state, so the methods that change archive
 * detection or wait for write access unmount first. Other helpers compare files by manifest
 * checksum or MD5, read OSGi manifests, and refresh a cached info file over HTTP.
 */
package com.liferay.tools.patching.file;

import aQute.bnd.header.OSGiHeader;
import aQute.bnd.header.Parameters;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.ProxySettings;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.filter.DirectoryFilter;
import com.liferay.tools.patching.util.StringUtil;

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
import java.util.regex.Matcher;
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

import org.apache.log4j.Logger;

/**
 * Helper class for file management.
 *
 */
public class FileUtil {

    //~ Static fields/initializers -------------------------

    /**
     * Base URL of the support files server.
     */
    private static String baseUrl = ProxySettings.getProxyScheme().concat("://files.example/public/support/");

    private static Logger logger = Logger.getLogger(FileUtil.class);

    /**
     * Absolute paths that have already received the "Changes appended by patching tool" header.
     * The set is static, so a target gets the header only on its first append while this class
     * stays loaded.
     */
    private static Set appendedFiles = new HashSet();

    //~ Methods --------------------------------------------

    /**
     * Append the content of the first parameter at the end of the second.
     *
     * @param  f1  The file with the content to be appended
     * @param  f2  The file in which the content will be appended
     *
     * @throws IOException
     */
    public static void appendPatchContent(TFile f1, TFile f2) throws IOException {
        // The temporary file first holds a copy of f1's content, and later serves as the work copy
        // of f2 before the result is copied back.
        TFile tmpFile = new PTFile(File.createTempFile("patching-tool", ".properties")).getFile();
        tmpFile.deleteOnExit();

        // f1 is read through a plain copy so that an f1 inside an archive, or one detected as an
        // archive, is read as file bytes.
        copyFileOrDir(f1, tmpFile);

        // A missing file yields null here, and the empty string stands in for it so the append
        // still adds the separators and the header.
        String original = readFileToString(tmpFile);
        if (original == null) {
            original = "";
        }

        // The appended block always starts with two line separators, which keeps the added text
        // apart from the last line already in f2.
        StringBuffer contentToAdd = new StringBuffer();
        contentToAdd.append(StringPool.LINE_SEPARATOR + StringPool.LINE_SEPARATOR);

        // SQL targets never get the "##" header. The header lines are comments for
        // properties-style files, which is why only non-SQL targets get them.
        if (!f2.getName().endsWith(".sql") && !appendedFiles.contains(f2.getAbsolutePath())) {
            contentToAdd.append("##" + StringPool.LINE_SEPARATOR +
                "## Changes appended by patching tool" + StringPool.LINE_SEPARATOR +
                "##" + StringPool.LINE_SEPARATOR +
                StringPool.LINE_SEPARATOR);

            appendedFiles.add(f2.getAbsolutePath());
        }

        contentToAdd.append(original);

        // f2 must exist before it is copied into the temporary file, so an absent target is
        // created empty first.
        if (!f2.exists()) {
            f2.createNewFile();
        }

        // This overwrites the temporary file with f2's current content. The next write then
        // appends to it, so the result is f2's old content, then the separators, the optional
        // header and f1's content.
        copyFileOrDir(f2, tmpFile);

        writeStringToFile(tmpFile, contentToAdd.toString(), false, true);

        // The finished text is copied back over f2. This means f2 is replaced as a whole rather
        // than written in place.
        copyFileOrDir(tmpFile, f2);
    }

    /**
     * Append the content to the file at the given path, creating the file if needed.
     */
    public static void writeContent(String content, String path) throws IOException {
        // Appends rather than replaces. Null or empty content is ignored, and in that case the
        // file is not created either.
        TFile tFile = new TFile(path);

        if ((content != null) && !content.equals("")) {
            if (!tFile.exists()) {
                tFile.createNewFile();
            }

            writeStringToFile(tFile, content, false, true);
        }
    }

    /**
     * Unmounting flushes and releases any archive view of this path, so the returned file built
     * from the canonical path reads the raw bytes instead of the archive's entries.
     */
    public static TFile toPlainFile(TFile tFile) throws IOException {
        // make sure the file is unmounted
        TVFS.umount(tFile);

        logger.debug(tFile.getCanonicalPath() + " will be read as a file, not an archive");

        TFile newFile = new TFile(tFile.getCanonicalPath());

        return newFile.toNonArchiveFile();
    }

    /**
     * Returns true once the file can be written, or false after four failed checks of about 0.1 s
     * each. For a path that does not exist yet, the parent folder's write access is checked
     * instead. If the parent is missing too, FileNotFoundException names the original path.
     */
    public static boolean waitForWritable(TFile file) throws IOException, InterruptedException {
        boolean ready = true;

        if (!file.exists()) {
            String absPath = file.getCanOrAbsPath();
            file = new PTFile(file.getParentFile()).getFile();

            if (!file.exists()) {
                throw new FileNotFoundException("File not found: " + absPath);
            }
        }

        int count = 0;
        // Each failed check unmounts every archive, because a pending TrueVFS mount can hold the
        // file. Trace: checks at count 0 to 3 fail, count reaches 4, 4 > 3, and the method returns
        // false.
        while (!file.canWrite()) {
            logger.debug("Doesn't have write permission to file " + file.getCanonicalPath());

            logger.debug("Umounting everything, waiting 0.1 sec and trying again.");
            TVFS.umount();

            Thread.sleep(100);
            count++;
            logger.debug("Iteration #" + count + " is over.");

            if (count > 3) {
                ready = false;
                break;
            }
        }

        return ready;
    }

    /**
     * Everything is unmounted first so that no archive stays mounted under the previous detector
     * when the new extensions take effect.
     */
    public static void setArchiveDetector(TArchiveDetector ad) throws IOException {
        TVFS.umount();

        TConfig.current().setArchiveDetector(ad);

        logger.debug("Archive detection is set to the following extensions: " + ad.getExtensions());
    }

    /**
     * Close a FileInputStream without throwing an exception on error.
     *
     * @param  fis  FileInputStream to be closed
     */
    public static void closeQuietly(FileInputStream fis) {
        FileUtil.closeAllQuietly(fis);
    }

    public static void closeQuietly(TFileInputStream fis) {
        FileUtil.closeAllQuietly(fis);
    }

    /**
     * Close FileInputStream/FileOutputStream without throwing an exception on error.
     *
     * Exceptions on closing streams are ignored.
     */
    public static void closeAllQuietly(Closeable... streams) {
        // Null entries are skipped and close errors are swallowed, so every stream in the list
        // gets a close attempt even if an earlier one fails.
        for (Closeable os : streams) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copy file or dir to target.
     *
     * @param  file    Source file or dir
     * @param  target  Target location
     *
     * @throws IOException
     */
    public static void copyFileOrDir(TFile file, TFile target) throws IOException {
        // Parent folders are created only for a new target outside any archive. Inside an archive,
        // TrueVFS creates the entry path itself during the copy.
        if (!target.exists() && (target.getEnclArchive() == null)) {
            target.getParentFile().mkdirs();
        }

        // Both ends are turned into non-archive files, so an archive is copied as a single file
        // rather than entry by entry.
        TFile from = file.toNonArchiveFile();
        TFile to = target.toNonArchiveFile();

        // cp_p copies while keeping file attributes. Any exception from it falls back to the
        // recursive cp_r, which handles a source that cp_p rejects, such as a directory.
        try {
            from.cp_p(to);
        } catch (Exception e) {
            from.cp_r(to);
        }
    }

    /**
     * Delete recursive.
     *
     * @param  f  Which file or dir to delete.
     *
     * @throws IOException
     */
    public static void deleteRecursively(TFile f) throws IOException {
        // The failure is logged and then rethrown, so callers still see it; the "Skipping" in the
        // message does not mean it is swallowed.
        try {
            f.rm_r();
        } catch (IOException e) {
            logger.debug(e.toString() + " : Cannot delete " + f.getCanOrAbsPath() + ". Skipping.");

            throw e;
        }
    }

    /**
     * Deletes depth first and reports success, and a missing path counts as success. Because of
     * the && short circuit, once one child fails no further children are tried and the directory
     * itself is kept. The result is then false.
     */
    public static boolean deletePath(String path) {
        TFile f = new PTFile(path).getFile();

        if (!f.exists()) {
            return true;
        }

        boolean result = true;

        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                result = result && deletePath(child.getPath());
            }
        }

        return (result && f.delete());
    }

    /**
     * Streams the URL into tFile in 1 KB chunks. On any failure both streams are closed, the
     * partly written target is deleted so no truncated file stays behind, and the exception is
     * rethrown.
     */
    private static void downloadFile(String remoteUrl, TFile tFile) throws IOException {
        InputStream in = null;
        TFileOutputStream fout = null;

        // create URL to the remote file
        URL url = new URL(remoteUrl);

        // create the new connection
        URLConnection urlConnection;

        try {
            // open a stream to download the file
            fout = new TFileOutputStream(tFile);

            urlConnection = url.openConnection();
            in = urlConnection.getInputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                fout.write(buffer, 0, bytesRead);
            }

            in.close();
            fout.close();
        } catch (Exception e) {
            if (in != null) {
                in.close();
            }

            if (fout != null) {
                fout.close();
            }

            deleteRecursively(tFile);

            throw e;
        }
    }

    public static boolean isDirectoryPath(String path) {
        TFile f = new PTFile(path).getFile();

        if (f.exists() && f.isDirectory()) {
            return true;
        }

        return false;
    }

    /**
     * The whole file is pulled through the DigestInputStream, whose reads feed the digest, so only
     * the read loop is needed. The method returns null only when the runtime lacks MD5.
     */
    public static byte[] computeMd5(TFile f) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            try (InputStream is = new TFileInputStream(f);
                    DigestInputStream dg = new DigestInputStream(is, digest);
                ) {
                byte[] buffer = new byte[1024];
                // read returns -1 at the end of the stream, which ends the loop; with a 1024-byte
                // buffer it never returns 0 before that.
                while (dg.read(buffer) > 0) {
                    ;
                }
            }

            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            logger.error(e, e);

            return null;
        }
    }

    /**
     * Adds every non-directory entry under parent to out, recursing into real subdirectories. A
     * symbolic link to a directory is added as an entry and not followed. A parent that cannot be
     * listed adds nothing.
     */
    public static void collectFiles(Collection out, String parent) {
        TFile[] files = new PTFile(parent).getFile().listFiles();

        if (files != null) {
            for (TFile f : files) {
                boolean descend = f.isDirectory() && !Files.isSymbolicLink((new TPath(f)));

                if (descend) {
                    collectFiles(out, f.getAbsolutePath());
                }
                else {
                    out.add(f);
                }
            }
        }
    }

    /**
     * Returns the main manifest attributes only for a file ending in ".jar", in any letter case,
     * whose manifest can be read and names a non-null first Bundle-SymbolicName. Every other case
     * returns null.
     */
    public static Attributes readJarManifestAttributes(TFile tFile) {
        String extension = getFileExtension(tFile.getCanOrAbsPath().toLowerCase());

        if (!extension.equals(".jar")) {
            return null;
        }

        String manifestPath = tFile.getCanOrAbsPath() + "/META-INF/MANIFEST.MF";
        Manifest mf = null;

        // A temporary TConfig sets its own archive detection for this block: zip and lpkg as ZIP,
        // ear, war and jar as JAR. This lets the path "x.jar/META-INF/MANIFEST.MF" resolve inside
        // the archive whatever the global detector is. Closing the config restores the previous
        // one.
        try (TConfig config = TConfig.open()) {
            config.setArchiveDetector(
                new TArchiveDetector(
                    TArchiveDetector.NULL,
                    new Object[][] {
                        {
                            "zip|lpkg",
                            new ZipDriver()
                        },
                        {
                            "ear|war|jar",
                            new JarDriver()
                        }
                    }
                )
            );
            try (InputStream ms = new TFileInputStream(manifestPath)) {
                mf = new Manifest(ms);
            } catch (IOException e) {
                logger.debug("Cannot read manifest file: " + manifestPath);
            }
        }

        if (mf == null) {
            return null;
        }

        Attributes attr = mf.getMainAttributes();

        String bsn = attr.getValue("Bundle-SymbolicName");

        // The header can list several names with parameters. Only the first parsed key is checked,
        // so for "a.b;singleton:=true" the key "a.b" decides.
        Parameters bundleSymbolicNames = OSGiHeader.parseHeader(bsn);
        Set bsnSet = bundleSymbolicNames.keySet();

        if (bsnSet.isEmpty()) {
            return null;
        }

        String first = (String) bsnSet.iterator().next();

        if (StringUtil.isNull(first)) {
            return null;
        }

        return attr;
    }

    /**
     * Returns the text from the last dot to the end, dot included: "x.tar.gz" gives ".gz", and a
     * name without a dot gives "". The dot is searched in the whole string, so a dot in a
     * directory name counts when the file name has none.
     */
    public static String getFileExtension(String name) {
        if (name == null) {
            return "";
        }

        int dot = name.lastIndexOf(".");
        String extension = "";

        if (dot != -1) {
            extension = name.substring(dot);
        }

        return extension;
    }

    /**
     * Lists every file below the directory as a path relative to it with "/" separators. For
     * example, /opt/p/a/b.txt under /opt/p gives "/a/b.txt", which keeps the leading slash.
     */
    public static String[] listRelativePaths(TFile directory) throws IOException {
        List<String> result = new ArrayList<String>();

        String filesFolder = StringUtil.pathNormalizeToUnix(directory.getAbsolutePath());

        collectRelativePaths(directory, filesFolder, result);

        return result.toArray(new String[result.size()]);
    }

    /**
     * Takes the text after the last "/", or failing that after the last "\\". For example,
     * "lib/x.jar" gives "x.jar". A separator only at position 0 is ignored (index > 0), so
     * "/x.jar" comes back unchanged.
     */
    public static String getFileName(String path) {
        int index = path.lastIndexOf("/");

        // if contains '/'
        if (index > 0) {
            index++; // go to the next character after to '/'

            return path.substring(index);
        }

        index = path.lastIndexOf("\\");

        if (index > 0) {
            index++; // go to the next character after '\\'

            return path.substring(index);
        }

        return path;
    }

    public static String[] listFileNames(String parentFolder) {
        if (parentFolder == null) {
            return null;
        }

        return new PTFile(parentFolder).getFile().list(new DirectoryFilter());
    }

    /**
     * The jar is closed in finally before the attributes are read; the Manifest has already been
     * loaded into memory by then. Only main attributes with non-null values are kept, keyed by
     * their header name.
     */
    private static Map getManifestMap(JarFile jf) throws IOException {
        Map map = new HashMap();

        Manifest m;

        try {
            m = jf.getManifest();
        } finally {
            jf.close();
        }

        Attributes attrs = m.getMainAttributes();

        Iterator<Object> it = attrs.keySet().iterator();

        while (it.hasNext()) {
            Object key = it.next();
            Object value = attrs.get(key);

            if (value != null) {
                map.put(key.toString(), value.toString());
            }
        }

        return map;
    }

    /**
     * Does the same as getManifestMap, but for a standalone manifest file read through a TrueVFS
     * stream.
     */
    public static Map readManifestMap(TFile mf) throws IOException {
        TFileInputStream ms = null;
        Map map = new HashMap();

        try {
            ms = new TFileInputStream(mf);

            Manifest m = new Manifest(ms);
            Attributes attrs = m.getMainAttributes();

            Iterator<Object> it = attrs.keySet().iterator();

            while (it.hasNext()) {
                Object key = it.next();
                Object value = attrs.get(key);

                if (value != null) {
                    map.put(key.toString(), value.toString());
                }
            }
        } finally {
            if (ms != null) {
                ms.close();
            }
        }

        return map;
    }

    /**
     * Inserts ".portal" before the last extension of the file name: "lib/foo.jar" gives
     * "lib/foo.portal.jar". A name without a dot, or with its only dot at position 0 such as
     * ".cfg", gets ".portal" appended instead.
     */
    public static TFile getPortalFile(TFile file) {
        String name = file.getName();
        StringBuffer sb = new StringBuffer(file.toString());

        int lastDot = name.lastIndexOf('.');

        if (lastDot > 0) {
            // The name is searched from the end of the full path, so a folder sharing the name is
            // not rewritten.
            int startIndex = sb.lastIndexOf(name);
            name = name.substring(0, lastDot) + ".portal" + name.substring(lastDot);

            StringBuffer sbNew = new StringBuffer();
            sbNew.append(sb.substring(0, startIndex)).append(name);
            sb = sbNew;
        }
        else {
            sb.append(".portal");
        }

        return (new PTFile(sb.toString())).getFile();
    }

    /**
     * True only for .jar, .war or .zip names, in any letter case, when a framework base path is
     * configured. The Unix-style path must also contain that base path, or the raw name must
     * contain the literal token "MODULES_BASE_PATH". For example, with base "/opt/lr",
     * "C:\\opt\\lr\\x.jar" matches once normalized, if normalizing turns backslashes into slashes.
     */
    public static boolean isPatchableArchive(String fileName) {
        String frameworkBasePath = PatchingConfig.getFrameworkBasePath();

        if (StringUtil.isNull(frameworkBasePath)) {
            return false;
        }

        String extension = getFileExtension(fileName);

        boolean archive = extension.equalsIgnoreCase(".jar")
            || extension.equalsIgnoreCase(".war") || extension.equalsIgnoreCase(".zip");

        if (!archive) {
            return false;
        }

        String normalizedName = StringUtil.pathNormalizeToUnix(fileName);

        if (normalizedName.contains(frameworkBasePath)) {
            return true;
        }

        if (fileName.contains("MODULES_BASE_PATH")) {
            return true;
        }

        return false;
    }

    /**
     * The lookahead rejects reserved device names, bare or with one extension, in any letter case,
     * such as "CON", "nul.txt" or "COM1". The body rejects < > : " / \\ | ? * and control
     * characters. The last character may not be a space or a dot, and the empty string never
     * matches.
     */
    public static boolean isValidFileName(String fileName) {
        // @formatter:off
        String pattern = "^(?!(?:CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\.[^.]*)?$)"
            + "[^<>:\"/\\\\|?*\\x00-\\x1F]*[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]$";
        // @formatter:on

        Pattern pt = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.UNICODE_CASE);

        // COMMENTS mode ignores unescaped whitespace in the pattern, which is why the space in the
        // final character class is written escaped.
        Matcher m = pt.matcher(fileName);

        return m.matches();
    }

    /**
     * Copies a classpath resource line by line to standard output, decoding it as UTF-8.
     */
    public static void printResource(String name) throws IOException {
        URL resourceUrl = FileUtil.class.getClassLoader().getResource(name);

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader((InputStream) resourceUrl.getContent(), "UTF-8"));

            String line;

            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Read content from the text file to string.
     *
     * @param  f  File to read.
     *
     * @throws IOException
     */
    public static String readFileToString(TFile f) throws IOException {
        // A missing file gives null rather than "", and callers such as appendPatchContent check
        // for that.
        if (!f.exists()) {
            return null;
        }

        StringBuffer sb = new StringBuffer(100);

        try (
            TFileReader fr = new TFileReader(f);
            BufferedReader r = new BufferedReader(fr)) {
            char[] buf = new char[1024];
            int n;
            while ((n = r.read(buf)) != -1) {
                sb.append(String.valueOf(buf, 0, n));
                buf = new char[1024];
            }
        }

        return sb.toString();
    }

    /**
     * Read a text file into a List of Strings.
     *
     * @param  f  Which file to read.
     *
     * @throws IOException
     */
    public static List readLines(TFile f) throws IOException {
        // Keeps the file's order and empty lines, but every line is trimmed. This means text
        // rewritten from the list loses its leading and trailing whitespace.
        if (!f.exists()) {
            return null;
        }

        List<String> result = new ArrayList<String>();

        try (
            TFileReader fr = new TFileReader(f);
            BufferedReader r = new BufferedReader(fr)) {
            String line;

            while ((line = r.readLine()) != null) {
                result.add(line.trim());
            }
        }

        return result;
    }

    /**
     * Read a text file into a Set of Strings. Ignoring empty lines.
     *
     * @param  f  Which file to read.
     *
     * @throws IOException
     */
    public static Set readNonEmptyLines(TFile f) throws IOException {
        // Trimmed, non-blank lines go into a set, so duplicates collapse and order is lost. It
        // returns null for a missing file.
        if (!f.exists()) {
            return null;
        }

        Set<String> result = new HashSet<String>();

        try (
            TFileReader fr = new TFileReader(f);
            BufferedReader r = new BufferedReader(fr)) {
            String line;

            while ((line = r.readLine()) != null) {
                if (!"".equals(line.trim())) {
                    result.add(line.trim());
                }
            }
        }

        return result;
    }

    public static byte[] readFileBytes(TFile file) throws IOException {
        if (!file.exists()) {
            return null;
        }

        // The array is sized from the file length before reading, and readFully then requires that
        // many bytes to be present.
        byte[] fileBytes = new byte[(int) file.length()];

        try (
            TFileInputStream fis = new TFileInputStream(file);
            DataInputStream dis = new DataInputStream(fis)) {
            dis.readFully(fileBytes);
        }

        return fileBytes;
    }

    /**
     * Remove from the modified file every line that is listed in the remove file.
     *
     * @param  removeFile    File listing the lines to be removed
     * @param  modifiedFile  File from which the lines are removed
     */
    public static void removeListedLines(TFile removeFile, TFile modifiedFile) throws IOException {
        // Both files are compared line by line after trimming. A missing or empty file on either
        // side only logs and leaves modifiedFile untouched.
        Set linesToRemove = readNonEmptyLines(removeFile);

        if ((linesToRemove == null) || (linesToRemove.isEmpty())) {
            logger.debug("Problem with " + removeFile.getCanonicalPath());

            return;
        }

        // where to write
        List lines = readLines(modifiedFile);

        if ((lines == null) || (lines.isEmpty())) {
            logger.debug("Problem with " + modifiedFile.getCanonicalPath());

            return;
        }

        TFile tmpFile = new PTFile(File.createTempFile("patching-tool", ".properties")).getFile();

        // removeAll drops every occurrence. For example, remove set {"a=1"} and lines
        // ["a=1","b=2","a=1"] leave ["b=2"].
        lines.removeAll(linesToRemove);

        writeLines(tmpFile, lines);

        // The result is staged in a temporary file and then copied over the target, so the target
        // is replaced as a whole.
        copyFileOrDir(tmpFile, modifiedFile);

        tmpFile.deleteOnExit();
    }

    /**
     * Jar pairs are compared by the "Checksum" attribute of their manifests, and any other pair by
     * length and then MD5. Two jars that both lack a checksum count as the same.
     */
    public static boolean isSameContent(TFile file1, TFile file2) throws Exception {
        boolean sameContent = false;

        if (getFileExtension(file1.getName()).equalsIgnoreCase(".jar")
            && getFileExtension(file2.getName()).equalsIgnoreCase(".jar")) {
            Map mF1 = null;
            Map mF2 = null;

            int problem = 0;
            TFile tmpFile;

            // When a jar cannot be opened in place, it is copied to a temporary plain file and
            // opened again. Only a failed retry counts as a problem.
            try {
                mF1 = getManifestMap(new JarFile(file1));
            } catch (Exception e) {
                logger.debug("Error during opening jar file: " + file1.getCanonicalPath() + ". Trying again...");

                tmpFile = new PTFile(File.createTempFile("pt-same-1", ".tmp")).getFile();

                copyFileOrDir(file1.toNonArchiveFile(), tmpFile);

                try {
                    mF1 = getManifestMap(new JarFile(tmpFile.toNonArchiveFile()));
                } catch (Exception ex) {
                    problem++;

                    logger.error("Error during matching files. File: " + file1.getCanonicalPath(), ex);
                } finally {
                    tmpFile.deleteOnExit();
                }
            }

            try {
                mF2 = getManifestMap(new JarFile(file2));
            } catch (Exception e) {
                logger.debug("Error during opening jar file: " + file2.getCanonicalPath() + ". Trying again...");

                tmpFile = new PTFile(File.createTempFile("pt-same-2", ".tmp")).getFile();

                copyFileOrDir(file2.toNonArchiveFile(), tmpFile);

                try {
                    mF2 = getManifestMap(new JarFile(tmpFile.toNonArchiveFile()));
                } catch (Exception ex) {
                    problem++;

                    logger.error("Error during matching files. File: " + file2.getCanonicalPath(), ex);
                } finally {
                    tmpFile.deleteOnExit();
                }
            }

            // One unreadable jar means the files differ; if both are unreadable, an exception is
            // thrown instead of an answer.
            switch (problem) {
                case 1:
                    return false;

                case 2:
                    throw new Exception("Error when opening both files");
            }

            String checksum1 = (String) mF1.get("Checksum");
            String checksum2 = (String) mF2.get("Checksum");

            if (StringUtil.isNull(checksum1) && StringUtil.isNull(checksum2)) {
                sameContent = true;
            }
            else if (!StringUtil.isNull(checksum1)
                && !StringUtil.isNull(checksum2)
                && checksum1.equals(checksum2)) {
                sameContent = true;
            }
        }
        else {
            // Different lengths decide the result at once, without hashing either file.
            if (file1.length() != file2.length()) {
                return false;
            }

            byte[] md5OfF1 = FileUtil.computeMd5(file1.toNonArchiveFile());
            byte[] md5OfF2 = FileUtil.computeMd5(file2.toNonArchiveFile());

            sameContent = Arrays.equals(md5OfF1, md5OfF2);
        }

        return sameContent;
    }

    public static boolean updatePatchingToolInfo() throws Exception {
        // Keeps a cached copy of the info file in "cache" under the working directory, and
        // downloads it only when the server reports a newer one. It returns true when the check
        // succeeds and throws otherwise.
        TFile cacheDir = new PTFile(System.getProperty("user.dir") + "/cache").getFile();

        // if new version check if cacheDir exists,
        // if not then create it.

        if (!cacheDir.exists()) {
            logger.debug("Cache folder does not exist. \r\n  * Creating: " + cacheDir.getCanonicalPath());

            if (!cacheDir.mkdirs()) {
                throw new IOException("\r\n  *  Not able to create the cache folder: " + cacheDir);
            }
        }

        // check if it is a new version
        try {
            TFile tFile = new PTFile(cacheDir.getCanonicalPath() + "/patching-tool-info.xml").getFile();

            long ifModifiedDate = -1;

            if (tFile.exists()) {
                ifModifiedDate = tFile.lastModified();
            }

            String url = baseUrl + "patching-tool-info.xml";

            // create URL to the remote file
            URL remoteUrl = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) remoteUrl.openConnection();

            // The local file's modification time becomes If-Modified-Since, so the server can
            // answer 304 when the cached copy is current. The value is -1 when nothing is cached.
            conn.setIfModifiedSince(ifModifiedDate);

            conn.setConnectTimeout(PatchingConfig.getConnectionTimeout());
            conn.setReadTimeout(PatchingConfig.getConnectionTimeout());

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Last-Modified is only checked and logged. The download uses its own connection,
                // and the stored file gets its time from the write.
                long lastModified = conn.getHeaderFieldDate("Last-Modified", 0);

                if (lastModified == 0) {
                    logger.debug("Last-Modified field is missing or malformed.");
                }

                conn.disconnect();

                downloadFile(url, tFile);
            }
            else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                conn.disconnect();

                logger.debug(tFile.getCanonicalPath() + " is up to date.");
            }
            else {
                conn.disconnect();

                // The code is part of the message. For a proxy that answers 407, the catch below
                // finds "407" in this text and logs the proxy hint.
                throw new ConnectException("Unexpected response code: " + responseCode);
            }
        } catch (Exception e) {
            // Timeouts and proxy-authentication failures get a hint about the configuration
            // setting. Every exception is rethrown unchanged.
            if (e instanceof SocketTimeoutException) {
                logger.warn("Connection timeout. More than " + PatchingConfig.getConnectionTimeout()
                    + "ms elapsed.");
                logger.info(
                    "You can specify the connection timeout by setting the 'connection.timeout' property in the Patching Tool configuration");
            }
            else if ((e instanceof ConnectException) && e.getMessage().contains("407")) {
                logger.warn("HTTP Status-Code 407: Proxy Authentication Required."
                    + "\r\nSet the proxy authentication parameters in the Patching Tool configuration");
            }

            throw e;
        }

        return true;
    }

    /**
     * Write the list of Strings to a text file.
     *
     * @param  f             File to write to
     * @param  linesToWrite  Strings to write to the file, one per line
     *
     * @throws IOException
     */
    public static void writeLines(TFile f, Collection linesToWrite)
        throws IOException {

        // The file is overwritten, not appended to. Every line, the last included, ends with the
        // platform separator and is written as UTF-8.
        try (TFileOutputStream fos = new TFileOutputStream(f)) {
            for (String line : (Collection<String>) linesToWrite) {
                fos.write(line.getBytes("UTF-8"));
                fos.write(StringPool.LINE_SEPARATOR.getBytes("UTF-8"));
            }
        }
    }

    /**
     * Write the string to the given file, replacing its content.
     *
     * @param  f      File to write
     * @param  frase  The frase writed to the file
     *
     * @throws IOException
     */
    public static void writeString(TFile f, String frase) throws IOException {
        // Replaces the whole content, with no same-content check.
        writeStringToFile(f, frase, false, false);
    }

    /**
     * Write string to file.
     */
    public static void writeStringToFile(TFile f, String txt, boolean skipIfSame, boolean append)
        throws IOException {

        // make sure the path exists
        if (f.getParent() != null) {
            // Missing parent folders are created, so callers can write to a new nested path
            // directly.
            f.getParentFile().mkdirs();
        }

        // When skipIfSame is set, an identical existing file is left untouched, which keeps its
        // modification time.
        if (skipIfSame && f.exists() && readFileToString(f).equals(txt)) {
            return;
        }

        // append picks between adding to the end and truncating; the text is encoded as UTF-8 in
        // both cases.
        try (TFileOutputStream fos = new TFileOutputStream(f, append);
                Writer w = new OutputStreamWriter(fos, "UTF-8");
            ) {
            w.write(txt);
        }
    }

    /**
     * Recurses into every subdirectory, following symbolic links too, unlike collectFiles. Each
     * file's absolute path is cut by the length of parentPath to give its relative path.
     */
    private static void collectRelativePaths(TFile folder, String parentPath, List<String> out) throws IOException {
        for (File f : folder.listFiles()) {
            if (f.isDirectory()) {
                collectRelativePaths(new PTFile(f).getFile(), parentPath, out);
            }
            else {
                out.add(StringUtil.pathNormalizeToUnix(f.getAbsolutePath().substring(parentPath.length())));
            }
        }
    }

}
