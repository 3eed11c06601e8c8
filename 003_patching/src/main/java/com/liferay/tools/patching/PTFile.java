/*
 * Wraps a TrueVFS TFile, and getFile decides whether to return it as a browsable archive path or
 * converted to a plain file. A static set of bare file names, filled by setFullFileReplacements
 * and shared by all instances, lists the jars that are replaced whole. Until that set is filled,
 * only FileUtil's module check can force conversion.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.java.truevfs.access.TArchiveDetector;
import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class PTFile {

    public static boolean isValidVirtualDirectory(TFile file) {
        // Paths for which FileUtil.isModuleFWFullFile holds are never virtual directories,
        // whatever the replacement set contains.
        if (FileUtil.isModuleFWFullFile(file.getCanOrAbsPath())) {
            return false;
        }

        if (_fullFileReplacements == null || _fullFileReplacements.isEmpty()) {
            return true;
        } else {
            String filePath = StringUtil.pathNormalizeToUnix(file
                    .getCanOrAbsPath());
            int pos = filePath.indexOf(".jar");

            // A path with no .jar in it cannot sit inside a replaced jar, so it stays a virtual
            // directory.
            if (pos == -1) {
                return true;
            }

            for (String replacement : _fullFileReplacements) {
                if (filePath.contains(replacement)) {
                    return false;
                }
            }

            return true;
        }
    }

    public static void setFullFileReplacements(
            Set<String> fullFileReplacements) {

        if (fullFileReplacements == null) {
            _fullFileReplacements = Collections.emptySet();

            return;
        }

        Set<String> fileList = new HashSet<String>();

        for (String replacement : fullFileReplacements) {
            String s = StringUtil.pathNormalizeToUnix(replacement);

            // Only the last path segment is kept, so lib/ext/x.jar is stored as x.jar.
            int pos = s.lastIndexOf("/");

            if (pos != -1) {
                fileList.add(s.substring(pos + 1));
            } else {
                fileList.add(s);
            }
        }

        _fullFileReplacements = fileList;
    }

    public PTFile(File file) {
        _file = new TFile(file);
    }

    public PTFile(String path) {
        _file = new TFile(path);
    }

    public PTFile(TFile file) {
        _file = file;
    }

    public PTFile(TFile file, TArchiveDetector archiveDetector) {
        _archiveDetector = archiveDetector;
        _file = file;
    }

    public TFile getFile() {
        if (_file == null) {
            return _file;
        }

        // A detector given to the constructor takes precedence: the file is re-wrapped with it and
        // no replacement check runs.
        if (_archiveDetector != null) {
            return new TFile(_file, _archiveDetector);
        }

        if (isValidVirtualDirectory(_file)) {
            return _file;
        }

        // A failed conversion is logged, and the unconverted TFile is returned instead of passing
        // the exception on.
        try {
            return FileUtil.archiveAsAFile(_file);
        } catch (Exception e) {
            _log.error("Error when converting " + _file.getName() + " to "
                    + "non archive file");

            _log.debug(e, e);

            return _file;
        }
    }

    private static Logger _log = Logger.getLogger(PTFile.class);

    private static Set<String> _fullFileReplacements = null;

    private TArchiveDetector _archiveDetector = null;
    private TFile _file = null;

}
