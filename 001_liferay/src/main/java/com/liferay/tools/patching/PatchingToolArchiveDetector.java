/*
 * Archive detector that normalizes each path to Unix form and lets the subclass choose, per path,
 * which parent detector decides whether that path is an archive.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.util.StringUtil;

import de.schlichtherle.io.AbstractArchiveDetector;
import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.archive.spi.ArchiveDriver;

public abstract class PatchingToolArchiveDetector extends AbstractArchiveDetector {

    public ArchiveDriver getArchiveDriver(String path) {
        return getParentArchiveDetector(path).getArchiveDriver(path);
    }

    public ArchiveDetector getParentArchiveDetector(String path) {

        // Subclasses therefore only ever see forward-slash paths.
        String unixPath = StringUtil.pathNormalizeToUnix(path);

        return getUnixParentArchiveDetector(unixPath);

    }

    public abstract ArchiveDetector getUnixParentArchiveDetector(String unixPath);
}
