/*
 * Immutable old-name and new-name pair with value equality: entries are equal when both names
 * match, compared null-safely. hashCode hashes the same two fields, so equal entries behave as one
 * key in hash-based sets and maps.
 */
package com.liferay.patching.tool.patches.model;

import java.util.Objects;

public class RenamesListEntry {
    private final String _newName;
    private final String _oldName;

    public RenamesListEntry(String oldName, String newName) {
        _oldName = oldName;
        _newName = newName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a RenamesListEntry.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        RenamesListEntry that = (RenamesListEntry)o;

        return (Objects.equals(getNewName(), that.getNewName()) &&
                Objects.equals(getOldName(), that.getOldName()));
    }

    public String getNewName() {
        return _newName;
    }

    public String getOldName() {
        return _oldName;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getNewName(), getOldName());
    }

    @Override
    public String toString() {
        return "RenamesListEntry{" +
               " _oldName='" + _oldName + '\'' +
               ", _newName='" + _newName + '\'' +
               '}';
    }
}
