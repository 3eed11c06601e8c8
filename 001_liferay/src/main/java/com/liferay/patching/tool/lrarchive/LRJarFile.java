/*
 * Treats a single archive both as a possible bundle in its own right and as a container of nested
 * bundles. The combined module attributes are built and cached on the first call.
 */
package com.liferay.patching.tool.lrarchive;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class LRJarFile extends LRArchiveFile {

    public LRJarFile(String lrafPath) throws IOException {
        super(lrafPath);
    }

    public Manifest getManifest() throws IOException {
        // Opens the archive on every call and returns null when it has no manifest.
        try (JarFile jarFile = new JarFile(lrafPath)) {
            return jarFile.getManifest();
        }
    }

    @Override
    public Map<String, Attributes> getModuleAttributesMap() {
        if (moduleAttributesMap == null) {
            moduleAttributesMap = new HashMap<>();

            try {
                // The archive's own manifest is keyed by its path and nested manifests by
                // path/entry; if this first step throws, the nested scan is skipped.
                _checkThisFileForModuleAttributes();
                checkThisFileZipEntriesForModulAttributes();
            }
            catch (IOException ioe) {
                String message = String.format(
                    "Cannot process %s as a LPKGFile", lrafPath);

                log.debug(message + ". Reason: {}", ioe);
            }
        }

        return moduleAttributesMap;
    }

    @Override
    public Map<String, Properties> getSuitePropertiesMap() {
        // Returns null rather than an empty map, so this result cannot be passed to
        // flattenStreamMapToMap.
        return null;
    }

    private void _checkThisFileForModuleAttributes() throws IOException {
        Manifest manifest = getManifest();

        if (manifest == null) {
            return;
        }

        Attributes attributes = manifest.getMainAttributes();

        if (isAttributesAreModuleAttributes(attributes)) {
            moduleAttributesMap.put(lrafPath, attributes);
        }
    }

}
