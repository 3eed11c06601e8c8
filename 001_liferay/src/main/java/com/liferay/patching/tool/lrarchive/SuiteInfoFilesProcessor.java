/*
 * Opens each given path as an LPKG, without filtering by extension, and drops paths that cannot be
 * opened. It merges their marketplace properties into one map that is built on the first request
 * and then cached.
 */
package com.liferay.patching.tool.lrarchive;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SuiteInfoFilesProcessor extends LRArchiveProcessor {

    public SuiteInfoFilesProcessor(Set<Path> lpkgPaths) {
        Stream<Path> lpkgPs = lpkgPaths.parallelStream();

        _lpkgFiles = lpkgPs
            .map(LRArchiveProcessor::lpkgOrNull)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    @Override
    public Map<String, Attributes> getModuleAttributesMap() {
        // Always returns a new empty map, because this processor reads no module manifests.
        return new HashMap<>();
    }

    @Override
    public Map<String, Properties> getSuitePropertiesMap() {
        if (suitePropertiesMap == null) {
            _getSuitePropertiesMap();
        }

        return suitePropertiesMap;
    }

    public int size() {
        return _lpkgFiles.size();
    }

    private void _getSuitePropertiesMap() {
        Stream<LPKGFile> lpkgPs = _lpkgFiles.parallelStream();

        Stream<Map<String, Properties>> lpkgMapStream =
            lpkgPs.map(LPKGFile::getSuitePropertiesMap);

        // Each LPKG adds at most one entry, keyed by its canonical path, so two paths naming the
        // same file would collide in the merge.
        suitePropertiesMap = flattenStreamMapToMap(lpkgMapStream);
    }

    private Set<LPKGFile> _lpkgFiles;

}
