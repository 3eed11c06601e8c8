/*
 * Each instance reads its installation paths from a Context at construction, while the tunnel web
 * path is static and shared by all instances; patcherToPortal tests a fixed series of prefixes,
 * then tries _modulesToPortal, and rejects any name left unmatched.
 */
package com.liferay.patching.tool.translator;

import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.error.InvalidPathException;

/**
 * Translates patcher path names to paths in the installation, for example
 * properties/service.properties -> [war path]/[portal-impl path]/service.properties.
 */
public class ProductPathTranslator implements PathTranslator {
	/**
	 * Call before translating any TUNNEL_WEB_PATH name, or the result starts with "null/".
	 */
	public static void setTunnelWebPath(String tunnelWebPath) {
		_tunnelWebPath = tunnelWebPath;
	}

	public ProductPathTranslator(Context ctx) {
		_warPath = ctx.getWarPath();
		_libPath = ctx.getGlobalLibPath();
		_osgiBasePath = ctx.getOSGiBasePath();
		_osgiPortalPath = ctx.getOSGiPortalPath();
		_osgiModulesPath = ctx.getOSGiModulesPath();
		_portalSQLFolderPath = ctx.getPortalSqlFolder();
		_portalImplPath = ctx.getPortalImplPath();
	}

	@Override
	public String patcherToPortal(String patcherName)
		throws InvalidPathException {

		// The first matching prefix wins; the +1 drops the separator, so
		// "WAR_PATH/WEB-INF/web.xml" becomes _warPath + "/WEB-INF/web.xml".
		if (patcherName.startsWith("WAR_PATH")) {
			return _warPath + "/" +
				patcherName.substring("WAR_PATH".length() + 1);
		}

		if (patcherName.startsWith("GLOBAL_LIB_PATH")) {
			return _libPath + "/" +
				patcherName.substring("GLOBAL_LIB_PATH".length() + 1);
		}

		if (patcherName.startsWith("properties") &&
			patcherName.endsWith(".properties")) {

			return _warPath + "/" + _portalImplPath + "/" +
				patcherName.substring("properties".length() + 1);
		}

		// 12 is the length of "indexes/add.", and 15 below is that of "indexes/remove.", so only
		// the rest of the name is kept.
		if (patcherName.startsWith("indexes/add.")) {
			return _warPath + "/" + _portalSQLFolderPath + "/" +
				patcherName.substring(12);
		}

		if (patcherName.startsWith("indexes/remove.")) {
			return _warPath + "/" + _portalSQLFolderPath + "/" +
				patcherName.substring(15);
		}

		if (patcherName.startsWith("TUNNEL_WEB_PATH")) {
			return _tunnelWebPath + "/" +
				patcherName.substring("TUNNEL_WEB_PATH".length() + 1);
		}

		String translated = _modulesToPortal(patcherName);

		if (translated != null) {
			return translated;
		}

		throw new InvalidPathException(patcherName);
	}

	private String _modulesToPortal(String patcherName) {
		// The specific prefixes come before the general one and keep their trailing slash (25 and
		// 24 characters), so "MODULES_BASE_PATH/modules/a.jar" becomes _osgiModulesPath +
		// "/a.jar"; the general branch drops that slash.
		if (patcherName.startsWith("MODULES_BASE_PATH/modules")) {
			return _osgiModulesPath + patcherName.substring(25);
		}

		if (patcherName.startsWith("MODULES_BASE_PATH/portal")) {
			return _osgiPortalPath + patcherName.substring(24);
		}

		if (patcherName.startsWith("MODULES_BASE_PATH")) {
			return _osgiBasePath +
				patcherName.substring("MODULES_BASE_PATH".length() + 1);
		}

		return null;
	}

	private static String _tunnelWebPath;
	private final String _libPath;
	private final String _osgiBasePath;
	private final String _osgiModulesPath;
	private final String _osgiPortalPath;
	private final String _portalImplPath;
	private final String _portalSQLFolderPath;
	private final String _warPath;

}
