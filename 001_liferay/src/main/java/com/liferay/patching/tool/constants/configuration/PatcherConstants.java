/*
 * Holds fixed names used while patching: backup and JSON descriptor file names, folder names, file
 * extensions, and locations of portal-impl.jar inside a web application. Several values are
 * upper-case tokens that echo configuration keys in another form.
 */
package com.liferay.patching.tool.constants.configuration;

public class PatcherConstants {

	public static final String BACKUP_CATALOGUE_JSON = "backup-catalogue.json";

	public static final String BACKUP_PATCHING_PREFIX = "liferay-patching-files-";

	public static final String DEPENDENCIES_INCLUDED_FILE_LR7 = "portal-kernel.jar";

	/**
	 * The value is the upper-case, underscored form of the global.lib.path configuration key;
	 * MODULES_BASE_PATH, TUNNEL_WEB_PATH and WAR_PATH follow the same pattern.
	 */
	public static final String GLOBAL_LIB_FOLDER = "GLOBAL_LIB_PATH";

	public static final String INDEXES_FILES_FOLDER = "indexes";

	public static final String JSON_CHECKSUM_FILE_NAME = "checksums.json";

	public static final String JSON_DESCRIPTOR_FILE_NAME = "fixpack_documentation.json";

	public static final String JSON_NEW_ARCHIVES_FILE_NAME = "new_archives.json";

	public static final String JSON_NEW_FILES_FILE_NAME = "new_files.json";

	public static final String JSON_RENAMES_FILE_NAME = "renames.json";

	public static final String MODULES_BASE_PATH = "MODULES_BASE_PATH";

	/**
	 * A human-readable text value rather than a name or path.
	 */
	public static final String NA = "Not available";

	public static final String PATCH_FILE_EXTENSION = ".zip";

	public static final String PORTAL_LIB_NAME = "portal-impl";

	/**
	 * The jar's location under WEB-INF/lib; the _74 constant gives a second location under
	 * shielded-container-lib.
	 */
	public static final String PORTAL_LIB_PATH = "WEB-INF/lib/portal-impl.jar";

	public static final String PORTAL_LIB_PATH_74 = "WEB-INF/shielded-container-lib/portal-impl.jar";

	/**
	 * The path continues inside portal-impl.jar, treating the jar's entries as folders below the
	 * jar name.
	 */
	public static final String PORTAL_SQL_FOLDER = "WEB-INF/lib/portal-impl.jar/com/liferay/portal/tools/sql/dependencies";

	public static final String PROPERTIES_FILES_FOLDER = "properties";

	public static final String PROPERTY_FILE_EXTENSION = ".properties";

	public static final String PUBLIC_XML = "patching-tool-info.xml";

	public static final String TUNNEL_WEB_FOLDER = "TUNNEL_WEB_PATH";

	public static final String WAR_PATH_FOLDER = "WAR_PATH";

	public static final String XML_DESCRIPTOR_FILE_NAME = "fixpack_documentation.xml";

}
