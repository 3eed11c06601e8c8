/*
 * Immutable pair of a file name and its checksum text, set once in the constructor and only read
 * afterwards.
 */
package com.liferay.patching.tool.patches.model;

public class FileChecksum {
    private final String _checksum;
    private final String _file;

    public FileChecksum(String file, String checksum) {
        _file = file;
        _checksum = checksum;
    }

    public String getChecksum() {
        return _checksum;
    }

    public String getFile() {
        return _file;
    }
}
