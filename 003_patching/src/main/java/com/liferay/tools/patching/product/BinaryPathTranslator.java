/*
 * Maps patcher paths that begin with a placeholder such as WAR_PATH or MODULES_BASE_PATH onto
 * directories taken from Configuration or from the static tunnel-web path. Properties files and
 * index SQL files are placed inside portal-impl.jar as archive paths. patcherToPortal tries its
 * prefixes in order, then modulesToPortal, and throws InvalidPathException when nothing matches.
 * Every result passes through _toPortalPath, which rejects any ".." segment.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.InvalidPathException;
import com.liferay.tools.patching.configuration.Configuration;

/**
 * Translates the patcher paths into appropriate directories inside the
 * portal.
 *
 */
public class BinaryPathTranslator implements PathTranslator {

    /**
     * Static, so one value serves every instance.
     */
    public static void setTunnelWebPath(String path) {
        _tunnelWebPath = path;
    }

    @Override
    public String patcherToPortal(String patcherName)
        throws InvalidPathException {
        // Each prefix branch drops the prefix and its separator: "WAR_PATH/a/b.jsp" becomes the
        // WAR path plus "/a/b.jsp".
        if (patcherName.startsWith("WAR_PATH")) {
            return _toPortalPath(
                Configuration.getWarPath(),
                patcherName.substring("WAR_PATH".length() + 1), patcherName);
        }
        else if (patcherName.startsWith("GLOBAL_LIB_PATH")) {
            return _toPortalPath(
                Configuration.getGlobalLibPath(),
                patcherName.substring("GLOBAL_LIB_PATH".length() + 1),
                patcherName);
        } else if (patcherName.startsWith("properties") &&
            patcherName.endsWith(".properties")) {
            return _toPortalPath(
                Configuration.getWarPath() + "/" +
                    "WEB-INF/lib/portal-impl.jar",
                patcherName.substring("properties".length() + 1),
                patcherName);
        }
        else if (patcherName.startsWith("indexes/add.")) {
            // 12 is the length of "indexes/add.", so "indexes/add.foo.sql" yields "foo.sql".
            return _toPortalPath(
                Configuration.getWarPath() + "/" +
                    "WEB-INF/lib/portal-impl.jar/com/liferay/portal/tools/sql/dependencies",
                patcherName.substring(12), patcherName);
        }
        else if (patcherName.startsWith("indexes/remove.")) {
            // 15 is the length of "indexes/remove.".
            return _toPortalPath(
                Configuration.getWarPath() + "/" +
                    "WEB-INF/lib/portal-impl.jar/com/liferay/portal/tools/sql/dependencies",
                patcherName.substring(15), patcherName);
        }
        else if (patcherName.startsWith("TUNNEL_WEB_PATH")) {
            return _toPortalPath(
                _tunnelWebPath,
                patcherName.substring("TUNNEL_WEB_PATH".length() + 1),
                patcherName);
        }

        // Anything else falls through to here, including a properties path without the .properties
        // suffix; subclasses can add prefixes by overriding modulesToPortal.
        String translated = modulesToPortal(patcherName);
        if (translated != null) {
            return translated;
        }

        throw new InvalidPathException(patcherName);
    }

    /**
     * The two longer prefixes are checked before bare MODULES_BASE_PATH; 25 and 24 are the lengths
     * of "MODULES_BASE_PATH/modules" and "MODULES_BASE_PATH/portal". Returns null when no prefix
     * matches.
     */
    protected String modulesToPortal(String patcherName)
        throws InvalidPathException {
        if (patcherName.startsWith("MODULES_BASE_PATH/modules")) {
            return _toPortalPath(
                Configuration.getOSGiModulesPath(), patcherName.substring(25),
                patcherName);
        }
        else if (patcherName.startsWith("MODULES_BASE_PATH/portal")) {
            return _toPortalPath(
                Configuration.getOSGiPortalPath(), patcherName.substring(24),
                patcherName);
        }
        else if (patcherName.startsWith("MODULES_BASE_PATH")) {
            return _toPortalPath(
                Configuration.getOSGiBasePath(),
                patcherName.substring("MODULES_BASE_PATH".length() + 1),
                patcherName);
        }
        return null;
    }

    private static String _toPortalPath(
            String basePath, String relativePath, String patcherName)
        throws InvalidPathException {

        // Splitting on both slash kinds rejects both "a/../b" and "a\..\b"; all other segments
        // pass unchanged.
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                throw new InvalidPathException(patcherName);
            }
        }

        return basePath + "/" + relativePath;
    }

    private static String _tunnelWebPath;
}
