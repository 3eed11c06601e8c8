/*
 * Shared base for patching operations. manifestModified reports whether any changed path equals
 * META-INF/MANIFEST.MF exactly, and each instance fetches fileService from the registry.
 */
package com.liferay.patching.tool.service;

import java.util.List;
import java.util.Objects;

public class CommonPatchingOperationService {
    protected boolean manifestModified(List<String> fileChangesList) {
        return fileChangesList.stream()
                              .anyMatch((path) -> Objects.equals(META_INF_MANIFEST, path));
    }
    protected static final String META_INF_MANIFEST = "META-INF/MANIFEST.MF";
    protected FileService fileService = ServiceRegistry.getFileService();

}
