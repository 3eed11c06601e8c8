/*
 * Treats an LPKG archive as a container of bundles. Module attributes come only from the manifests
 * of the entries inside it, and suite properties come from its liferay-marketplace.properties
 * entry. Each map is built on the first call and kept in a field, so later calls return that same
 * map without reading the file again.
 */
package com.liferay.patching.tool.lrarchive;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;

public class LPKGFile extends LRArchiveFile {

    public LPKGFile(String lrafPath) throws IOException {

        super(lrafPath);
    }

    @Override
    public Map<String, Attributes> getModuleAttributesMap() {
        // The map is assigned before it is filled, so if reading fails part-way the entries
        // gathered so far are kept, and later calls return them without retrying.
        if (moduleAttributesMap == null) {
            moduleAttributesMap = new HashMap<>();

            try {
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
        if (_suitePropertiesMap == null) {
            _suitePropertiesMap = new HashMap<>();

            try {
                String fileContentInZIP =
                    zipUtilService.getFileContentInZIP(
                        lrafPath, "liferay-marketplace.properties");

                // A missing entry is turned into an IOException so that it takes the same
                // debug-log path as a read failure and leaves the map empty.
                if (fileContentInZIP == null) {
                    throw new IOException(
                        "liferay-marketplace.properties does not exist");
                }

                Properties properties = new Properties();

                properties.load(new StringReader(fileContentInZIP));

                // The map therefore holds at most one entry, keyed by this archive's canonical
                // path; an empty properties file adds nothing.
                if (!properties.isEmpty()) {
                    _suitePropertiesMap.put(lrafPath, properties);
                }

            }
            catch (IOException ioe) {
                String message = String.format(
                    "Could not get liferay-marketplace.properties from %s.",
                    lrafPath);

                log.debug(message + ": " + ioe);
            }
        }

        return _suitePropertiesMap;
    }

    private Map<String, Properties> _suitePropertiesMap;

}
