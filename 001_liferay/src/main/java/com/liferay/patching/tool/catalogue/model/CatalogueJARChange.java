/*
 * Holds a JAR's name and the list of saved file paths passed at construction; getFiles returns
 * that same list reference.
 */
package com.liferay.patching.tool.catalogue.model;

import java.util.List;

public class CatalogueJARChange {

    private String _name;
    private List<String> _savedFiles;

    public CatalogueJARChange(String name, List<String> savedFiles) {
        _name = name;
        _savedFiles = savedFiles;
    }

    public List<String> getFiles() {
        return _savedFiles;
    }

    public String getName() {
        return _name;
    }

}
