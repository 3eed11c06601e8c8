/*
 * Converts a patch-internal path into the portal file path it targets.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.InvalidPathException;

public interface PathTranslator {

    public String patcherToPortal(String patcherName)
        throws InvalidPathException;
}
