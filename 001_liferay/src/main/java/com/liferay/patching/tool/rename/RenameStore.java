/*
 * Groups old-to-new name pairs by lpkg, and getRenames returns the live map that store fills.
 */
package com.liferay.patching.tool.rename;

import com.liferay.patching.tool.patches.model.RenamesListEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RenameStore {
    private Map<String, Set<RenamesListEntry>> _renames;

    public RenameStore() {
        _renames = new HashMap<>();
    }

    public Map<String, Set<RenamesListEntry>> getRenames() {
        return _renames;
    }

    /**
     * Creates the lpkg's set on first use. Entries go into a HashSet, so a repeated pair collapses
     * according to RenamesListEntry's equality.
     */
    public void store(String lpkg, String oldName, String newName) {
        Set<RenamesListEntry> foundList = _renames.get(lpkg);
        if (foundList == null) {
            Set<RenamesListEntry> renames = new HashSet<>();
            renames.add(new RenamesListEntry(oldName, newName));
            _renames.put(lpkg, renames);
        } else {
            foundList.add(new RenamesListEntry(oldName, newName));
        }
    }
}
