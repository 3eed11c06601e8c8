/*
 * Reads bundle manifest attributes from each given JAR through FileUtil and caches them by the
 * file's canonical or absolute path. Files under an osgi/state directory are skipped. The
 * constructor does the work and drives OutputUtil's progress display: initPercentage with the file
 * count, one add per file, then ready.
 */
package com.liferay.tools.patching.modules;

import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.OutputUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

/**
 * To read and parse JAR files and save metadata to cache
 * 
 */
public class ModuleFileProcessor {

    public ModuleFileProcessor(Collection<TFile> files) {
        if (files == null || files.isEmpty()) {
            _files = Collections.emptyList();
        }
        else {
            _files = files;
        }

        processFiles();
    }

    public Map<String, Attributes> getModuleAttributesMap() {
        return _moduleAttributesMap;
    }

    /**
     * This method is public, so calling it again after construction shows progress output again
     * and reprocesses the same files into the existing map.
     */
    public void processFiles() {
        OutputUtil.initPercentage("Processing bundles: ", _files.size());

        for (TFile file : _files) {
            // Progress advances before the skip check, so the count still reaches the total when
            // state files are skipped.
            OutputUtil.add();

            if (_containsIgnoredDirectory(file)) {
                continue;
            }

            Attributes attributes = FileUtil.getModuleAttributes(file);

            // Files that yield no module attributes are left out of the map.
            if (attributes != null) {
                _moduleAttributesMap.put(file.getCanOrAbsPath(), attributes);
            }
        }

        OutputUtil.ready();

        _log.info("");
    }

    private boolean _containsIgnoredDirectory(TFile file) {
        // Lowercasing makes the match case-insensitive, and the path is normalized to Unix form
        // before the forward-slash pattern is checked.
        String normPath = StringUtil
                .pathNormalizeToUnix(file.getCanOrAbsPath().toLowerCase());

        if (normPath.contains("/osgi/state/")) {
            return true;
        }

        return false;
    }

    private static Logger _log = Logger.getLogger(ModuleFileProcessor.class);

    private Collection<TFile> _files;

    private Map<String, Attributes> _moduleAttributesMap = new HashMap<>();

}
