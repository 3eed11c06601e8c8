/*
 * Describes how one JAR changed: its old and new names, a change-type label, and the lists of
 * entries added, modified and removed inside it. Values are fixed by a constructor and only read
 * through getters. The lists are stored by reference, so later changes made through the caller's
 * lists show up here.
 */
package com.liferay.patching.tool.patches.model;

import java.util.List;

public class JarFileChangeEntry {
    private List<String> _addedFiles;
    private String _changeType;
    private List<String> _modifiedFiles;
    private String _newName;
    private String _oldName;
    private List<String> _removedFiles;

    /**
     * Single-name form: the name becomes the old name, and the new name is set to the empty string
     * instead of null.
     */
    public JarFileChangeEntry(
        String name, String changeType, List<String> added, List<String> modified,
        List<String> removed) {

        this(name, "", changeType, added, modified, removed);
    }

    public JarFileChangeEntry(
        String oldName, String newName, String changeType, List<String> added,
        List<String> modified, List<String> removed) {

        _oldName = oldName;
        _newName = newName;
        _changeType = changeType;
        _removedFiles = removed;
        _addedFiles = added;
        _modifiedFiles = modified;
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

    public String getNewName() {
        return _newName;
    }

    public String getOldName() {
        return _oldName;
    }

    public List<String> getRemovedFiles() {
        return _removedFiles;
    }

}
