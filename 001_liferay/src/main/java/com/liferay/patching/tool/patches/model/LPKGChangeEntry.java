/*
 * Describes a change to one LPKG package at a path. It holds a change-type label and, from the
 * six-argument constructor, the changed JARs inside it as JarFileChangeEntry objects plus lists of
 * added, modified and removed files. Fields are assigned only in the constructors, with the lists
 * kept by reference.
 */
package com.liferay.patching.tool.patches.model;

import java.util.List;

public class LPKGChangeEntry {
    private List<String> _addedFiles;
    private String _changeType;
    private List<String> _modifiedFiles;
    private List<JarFileChangeEntry> _modifiedJars;
    private String _path;
    private List<String> _removedFiles;

    /**
     * Path-and-type form: all four list fields stay null, so callers of the list getters must
     * allow for null.
     */
    public LPKGChangeEntry(String path, String changeType) {
        _path = path;
        _changeType = changeType;
    }

    public LPKGChangeEntry(
        String path, String changeType, List<JarFileChangeEntry> jarFiles,
        List<String> addedFiles, List<String> modifiedFiles,
        List<String> removedFiles) {

        _path = path;
        _changeType = changeType;
        _addedFiles = addedFiles;
        _modifiedFiles = modifiedFiles;
        _removedFiles = removedFiles;
        _modifiedJars = jarFiles;
    }

    public List<String> geRemovedFiles() {
        return _removedFiles;
    }

    public List<String> getAddedFiles() {
        return _addedFiles;
    }

    public String getChangeType() {
        return _changeType;
    }

    public List<String> getModifiedFiles() {
        return _modifiedFiles;
    }

    public List<JarFileChangeEntry> getModifiedJars() {
        return _modifiedJars;
    }

    public String getPath() {
        return _path;
    }
}
