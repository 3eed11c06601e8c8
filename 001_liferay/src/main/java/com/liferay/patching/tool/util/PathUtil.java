/*
 * Locates portal-impl.jar and portal-kernel.jar, preferring the usual location and falling back to
 * WEB-INF/shielded-container-lib when that file does not exist; the fallback path is returned
 * without checking it.
 */
package com.liferay.patching.tool.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PathUtil {

	public static String getPortalImplJarPath(String warPath) {
		String portalImplLocation = warPath + "/WEB-INF/lib/portal-impl.jar";

		Path portalImplLocationAsPath = Paths.get(portalImplLocation);

		// Files.notExists is false when existence cannot be determined, so the first location is
		// then kept.
		if (Files.notExists(portalImplLocationAsPath)) {
			portalImplLocation = warPath +
				"/WEB-INF/shielded-container-lib/portal-impl.jar";
		}

		return portalImplLocation;
	}

	public static String getPortalKernelJarPath(
		String globalLibPath, String warPath) {

		String portalKernelLocation = globalLibPath + "/portal-kernel.jar";

		Path portalKernelLocationAsPath = Paths.get(portalKernelLocation);

		if (Files.notExists(portalKernelLocationAsPath)) {
			portalKernelLocation =
				warPath + "/WEB-INF/shielded-container-lib/portal-kernel.jar";
		}

		return portalKernelLocation;
	}

}
