/*
 * Base for processors that gather module attributes and suite properties from many archives and
 * merge them into single maps. The static factories turn a failed archive construction into null
 * so that stream pipelines can filter those paths out. flattenStreamMapToMap does the merge.
 */
package com.liferay.patching.tool.lrarchive;

import com.liferay.patching.tool.commands.ModulesInfoCommand;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LRArchiveProcessor {

    public abstract Map<String, Attributes> getModuleAttributesMap();

    public abstract Map<String, Properties> getSuitePropertiesMap();

    /**
     * Missing files and files without a zip signature both end up here and are logged at debug
     * level only.
     */
    protected static LRJarFile jarOrNull(Path p) {
        try {
            return new LRJarFile(p.toString());
        }
        catch (IllegalArgumentException | IOException ioe) {
            log.debug(
                "new LRJarfile({}) - {}", p.toString(), ioe.getMessage());

            return null;
        }
    }

    protected static LPKGFile lpkgOrNull(Path p) {
        try {
            return  new LPKGFile(p.toString());
        }
        catch (IllegalArgumentException | IOException ioe) {
            log.debug(
                "new LPKGFile({}) - {}", p.toString(), ioe.getMessage());

            return null;
        }
    }

    protected <K, V> Map<K, V> flattenStreamMapToMap(
        Stream<Map<K, V>> stream) {

        // Collectors.toMap throws IllegalStateException when two maps share a key and
        // NullPointerException on a null value. Every input map must therefore be non-null, with
        // keys unique across all of the maps.
        return stream
            .flatMap(m -> m.entrySet().stream())
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue)
            );
    }

    protected  final static Logger log = LogManager.getLogger(
        ModulesInfoCommand.class);

    protected  Map<String, Attributes> moduleAttributesMap;
    protected  Map<String, Properties> suitePropertiesMap;

}
