/*
 * Splits a raw patch name at its last two hyphens into component, integer version and product
 * version; for example "ab-cd-12-7310" gives component "ab-cd", version 12 and product version
 * "7310".
 */
package com.liferay.patching.tool.patches.model;

public class PatchName {
    private String _component;
    private String _productVersion;
    private int _version;

    public PatchName(String rawPatchName) {
        String rawName = rawPatchName;
        int last = rawName.lastIndexOf('-');
        _productVersion = rawName.substring(last + 1);
        // With no hyphen, substring(0, -1) throws StringIndexOutOfBoundsException, and a
        // non-numeric middle part makes valueOf throw NumberFormatException.
        rawName = rawName.substring(0, last);
        last = rawName.lastIndexOf('-');
        _version = Integer.valueOf(rawName.substring(last + 1));
        _component = rawName.substring(0, last);
    }

    public String getComponent() {
        return _component;
    }

    public String getProductVersion() {
        return _productVersion;
    }

    public int getVersion() {
        return _version;
    }
}
