/*
 * Sorts a set of archive paths by extension into LPKG and jar-like archives and drops paths that
 * match neither or cannot be opened. It merges the module attributes of all of these archives into
 * one cached map, while suite properties come from the LPKGs alone. Each archive computes its own
 * map inside parallel streams before the merge.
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

public class ModuleInfoFilesProcessor extends LRArchiveProcessor {

    public ModuleInfoFilesProcessor(Set<Path> allLRArchiveFiles) {
        Stream<Path> ps = allLRArchiveFiles.parallelStream();

        _lpkgFiles = ps
            .filter((p) -> LRArchiveFile.isLPKG.test(p.getFileName().toString()))
            .map(LRArchiveProcessor::lpkgOrNull)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        // A stream can be consumed only once, so a second stream is made for the jar pass.
        ps = allLRArchiveFiles.parallelStream();

        _lrJarFiles = ps
            .filter((p) -> LRArchiveFile.isJar.test(p.getFileName().toString()))
            .map(LRArchiveProcessor::jarOrNull)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    @Override
    public Map<String, Attributes> getModuleAttributesMap() {
        if (moduleAttributesMap == null) {
            _getModuleAttributesMap();
        }

        return moduleAttributesMap;
    }

    @Override
    public Map<String, Properties> getSuitePropertiesMap() {
        if (suitePropertiesMap == null) {
            _getSuitePropertiesMap();
        }

        return suitePropertiesMap;
    }

    /**
     * Counts the archives that were opened successfully, not the paths passed in.
     */
    public int size() {
        return _lpkgFiles.size() + _lrJarFiles.size();
    }

    private void _getModuleAttributesMap() {
        Stream<LPKGFile> lpkgPs = _lpkgFiles.parallelStream();

        Stream<Map<String, Attributes>> lpkgMapStream =
            lpkgPs.map(LPKGFile::getModuleAttributesMap);

        Stream<LRJarFile> lrjPs = _lrJarFiles.parallelStream();

        Stream<Map<String, Attributes>> jarMapStream =
            lrjPs.map(LRJarFile::getModuleAttributesMap);

        // LPKG maps go in first, so a jar key equal to an LPKG key replaces that value; within
        // each group, duplicate keys make the flatten throw.
        moduleAttributesMap = new HashMap<>();

        moduleAttributesMap.putAll(flattenStreamMapToMap(lpkgMapStream));
        moduleAttributesMap.putAll(flattenStreamMapToMap(jarMapStream));
    }

    private void _getSuitePropertiesMap() {
        Stream<LPKGFile> lpkgPs = _lpkgFiles.parallelStream();

        Stream<Map<String, Properties>> mapStream =
            lpkgPs.map(LPKGFile::getSuitePropertiesMap);

        suitePropertiesMap = flattenStreamMapToMap(mapStream);
    }

    private Set<LPKGFile> _lpkgFiles;
    private Set<LRJarFile> _lrJarFiles;

}
