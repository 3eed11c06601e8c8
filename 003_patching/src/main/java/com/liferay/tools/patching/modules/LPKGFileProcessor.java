/*
 * Loads every liferay-marketplace.properties file among the given TrueVFS files into a map keyed
 * by each file's canonical or absolute path. The constructor does all the work, so
 * getSuitePropertiesMap is ready as soon as the object exists.
 */
package com.liferay.tools.patching.modules;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;

/**
 * To read and parse LPKG files and save the content into cache
 *
 */
public class LPKGFileProcessor {

    public LPKGFileProcessor(Collection<TFile> files) {
        if (files == null || files.isEmpty()) {
            // A null or empty input becomes an empty list, so processFiles can loop without a null
            // check.
            _files = Collections.emptyList();
        }
        else {
            _files = files;
        }

        processFiles();
    }

    public Map<String, Properties> getSuitePropertiesMap() {
        return _suitePropertiesMap;
    }

    protected void processFiles() {
        for (TFile file : _files) {
            // The suffix match is case-insensitive, but the map key keeps the path's original
            // case.
            if (!file.getCanOrAbsPath().toLowerCase()
                    .endsWith("liferay-marketplace.properties")) {

                continue;
            }

            Properties properties = new Properties();

            try (InputStream fis = new TFileInputStream(
                    file.toString())) {
                properties.load(fis);
            }
            catch (Exception e) {
                _log.error("Problem during loading the properties file: "
                        + file);
                // Loading errors are logged rather than thrown, and the loop continues with the
                // next file.
                _log.debug(e);
            }

            // Files that yield no properties are left out of the map.
            if (!properties.isEmpty()) {
                _suitePropertiesMap.put(file.getCanOrAbsPath(), properties);
            }
        }
    }

    private static Logger _log = Logger.getLogger(LPKGFileProcessor.class);

    private Collection<TFile> _files;

    private Map<String, Properties> _suitePropertiesMap = new HashMap<>();

}
