/*
 * Archive detector that makes the plugin and portal files named by plugin dependencies be read as
 * plain files, while every other path is detected as an archive by default.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.product.PluginDependency;

import de.schlichtherle.io.ArchiveDetector;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class UpdatePluginsArchiveDetector extends PatchingToolArchiveDetector {

    private static Logger _log =
            Logger.getLogger(UpdatePluginsArchiveDetector.class);

    private Set<String> _fullFilesList = null;

    public UpdatePluginsArchiveDetector(PluginDependency[] pluginDependencies) {
        _fullFilesList = new HashSet<String>();
        for (PluginDependency pluginDependency : pluginDependencies) {
            _fullFilesList.add(pluginDependency.getPluginPath());
            String portalPath = pluginDependency.getPortalPath();
            // Keeps the portal path from its first '/' onward, slash included, e.g.
            // "ROOT/WEB-INF/lib/a.jar" becomes "/WEB-INF/lib/a.jar".
            _fullFilesList.add(portalPath.substring(portalPath.indexOf('/')));
        }
    }

    public Set<String> getFullFilesList() {
        return _fullFilesList;
    }

    @Override
    public ArchiveDetector getUnixParentArchiveDetector(String path) {

        if (_fullFilesList != null) {
            for (String fullFile : _fullFilesList) {
                // Suffix match, so "/WEB-INF/lib/a.jar" covers that file under any root; the first
                // match found wins.
                if (path.endsWith(fullFile)) {
                    _log.debug(path + " will be read as a file, not an archive");
                    return ArchiveDetector.NULL;
                }
            }
        }

        return ArchiveDetector.DEFAULT;
    }

}
