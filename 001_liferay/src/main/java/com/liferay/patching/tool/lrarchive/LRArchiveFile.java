/*
 * Base for archives on disk whose bundle manifests are inspected. The constructor checks that the
 * path exists and starts with a zip local-file signature, and subclasses then fill the shared
 * moduleAttributesMap using the helpers here. Nested entries are listed by name through the
 * registry's zip service and each is opened as a jar stream. An entry is kept only when its main
 * manifest attributes carry a Bundle-SymbolicName. The two predicates classify file names by
 * extension so that callers can sort paths before constructing subclasses.
 */
package com.liferay.patching.tool.lrarchive;

import aQute.bnd.header.OSGiHeader;
import aQute.bnd.header.Parameters;

import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.patching.tool.util.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LRArchiveFile {

    public static Predicate<String> isJar = (String s) ->
        s.endsWith(".jar") || s.endsWith(".war") || s.endsWith(".ear");

    public static Predicate<String> isLPKG = (String s) ->
        s.endsWith(".lpkg");

    public LRArchiveFile(String lrafPath) throws IOException {
        this.lrafFile = new File(lrafPath);
        // The canonical path resolves relative parts and links, so the same file reached by
        // different paths gives the same map keys.
        this.lrafPath = lrafFile.getCanonicalPath();

        if (!lrafFile.exists()) {
            throw new FileNotFoundException(
                lrafFile.getCanonicalFile() + " not exists.");
        }

        // Existence is checked first, so a missing file gets FileNotFoundException, while an
        // existing file that fails the signature check gets IllegalArgumentException.
        if (!isEligibleZipFile()) {
            throw new IllegalArgumentException(
                lrafFile.getCanonicalFile() +
                    " is not a non-empty non-spanning zip file.");
        }
    }

    public abstract Map<String, Attributes> getModuleAttributesMap();

    public abstract Map<String, Properties> getSuitePropertiesMap();

    @Override
    public String toString() {
        return getClass().toString() + "{" + lrafFile.getName() + ":" +
            lrafPath + "}";
    }

    /**
     * Expects moduleAttributesMap to be non-null already, because subclasses create it before
     * calling; matches are added in place and earlier entries stay.
     */
    protected void checkThisFileZipEntriesForModulAttributes()
        throws IOException {

        Map<String, Attributes> attributesMap =
            getAttributesMapFromZipEntriesInThisFile();

        for (Map.Entry<String, Attributes> entry : attributesMap.entrySet()) {
            Attributes attributes = entry.getValue();

            if (isAttributesAreModuleAttributes(attributes)) {
                moduleAttributesMap.put(entry.getKey(), attributes);
            }
        }
    }

    protected Map<String, Attributes> getAttributesMapFromZipEntriesInThisFile()
        throws IOException {

        Map<String, Attributes> retAttributesMap = new HashMap<>();

        Set<String> fileListInZIP = zipUtilService.getFileListFromZIP(
            lrafPath);

        try (ZipFile zipFile = new ZipFile(lrafPath)) {
            for (String filePathInZip : fileListInZIP) {
                ZipEntry zipEntry = zipFile.getEntry(filePathInZip);

                // Names listed by the zip service but not found by ZipFile are skipped rather than
                // failing the whole scan.
                if (zipEntry == null) {
                    continue;
                }

                Attributes attributes = null;

                try(InputStream zipFileInputStream = zipFile.getInputStream(
                        zipEntry)) {

                    JarInputStream jarInputStream = new JarInputStream(
                        zipFileInputStream);

                    Manifest manifest = jarInputStream.getManifest();

                    // Leaving through continue still closes the entry's stream, through
                    // try-with-resources.
                    if (manifest == null) {
                        continue;
                    }

                    attributes = manifest.getMainAttributes();

                    // Keys join the archive path and the entry name, so /opt/app.lpkg with entry
                    // lib/foo.jar gives /opt/app.lpkg/lib/foo.jar.
                    String entryPath = lrafPath + "/" + filePathInZip;

                    retAttributesMap.put(entryPath, attributes);
                }
            }
        }

        return retAttributesMap;
    }

    protected boolean isAttributesAreModuleAttributes(
        Attributes attributes) {

        String bundleSymbolicNameAttributeValue = attributes.getValue(
            "Bundle-SymbolicName");

        Parameters bundleSymbolicNameMap = OSGiHeader.parseHeader(
            bundleSymbolicNameAttributeValue);

        Set<String> bundleSymbolicNameSet = bundleSymbolicNameMap.keySet();

        if (bundleSymbolicNameSet.isEmpty()) {
            return false;
        }

        // Only the first name in the parsed header is checked; for a value such as
        // foo.bar;singleton:=true that name is foo.bar, which counts as a module.
        Iterator<String> bundleSymbolicNameIterator =
            bundleSymbolicNameSet.iterator();

        String bundleSymbolicName = bundleSymbolicNameIterator.next();

        if (StringUtil.isNull(bundleSymbolicName)) {
            return false;
        }

        return true;
    }

    protected boolean isEligibleZipFile() {
        // Local file header signature "PK\3\4", read as a big-endian int

        int fileSignature = 0;

        try (RandomAccessFile raf = new RandomAccessFile(lrafFile, "r")) {
            // A file shorter than four bytes makes readInt throw, which is caught and reported as
            // not eligible.
            fileSignature = raf.readInt();

            if(fileSignature != 0x504B0304) {
                return false;
            }
        }
        catch(IOException ioe) {
            return false;
        }

        return true;
    }

    protected final static Logger log = LogManager.getLogger(LPKGFile.class);

    /**
     * Shared by every instance and subclass; it is taken from the registry once, when the class is
     * initialised.
     */
    protected final static ZipUtil zipUtilService =
        ServiceRegistry.getZipUtilService();

    protected final File lrafFile;
    protected final String lrafPath;
    /**
     * Left null until a subclass first builds it, so null means the map has not been computed yet.
     */
    protected Map<String, Attributes> moduleAttributesMap;

}
