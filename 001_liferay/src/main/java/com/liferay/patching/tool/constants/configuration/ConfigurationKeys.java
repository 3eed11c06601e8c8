/*
 * Names the dotted lowercase keys of the configuration settings, with constants ordered by name:
 * connection and logging switches, Liferay home and library paths, module framework folders, proxy
 * settings per protocol, and indexer, backup, tunnel and war options.
 */
package com.liferay.patching.tool.constants.configuration;

public class ConfigurationKeys {

	/**
	 * A timeout setting; the key text gives no unit.
	 */
	public static final String CONNECTION_TIMEOUT = "connection.timeout";

	public static final String DEVELOPMENT_MODE = "development.mode";

	public static final String ENABLE_DEBUG_LOGGING = "enable.debug.logging";

	public static final String GLOBAL_LIB_PATH = "global.lib.path";

	public static final String JDK_VERSION = "jdk.version";

	public static final String LIFERAY_HOME = "liferay.home";

	/**
	 * Seven module.framework keys share this prefix: six name folders (base, core, marketplace,
	 * modules, portal, static) and the seventh a stop wait timeout.
	 */
	public static final String MODULE_FRAMEWORK_BASE_PATH = "module.framework.base.path";

	public static final String MODULE_FRAMEWORK_CORE_PATH = "module.framework.core.path";

	public static final String MODULE_FRAMEWORK_MARKETPLACE_PATH = "module.framework.marketplace.path";

	public static final String MODULE_FRAMEWORK_MODULES_PATH = "module.framework.modules.path";

	public static final String MODULE_FRAMEWORK_PORTAL_PATH = "module.framework.portal.path";

	public static final String MODULE_FRAMEWORK_STATIC_PATH = "module.framework.static.path";

	public static final String MODULE_FRAMEWORK_STOP_WAIT_TIMEOUT = "module.framework.stop.wait.timeout";

	public static final String PATCHES_FOLDER = "patches.folder";

	/**
	 * Proxy keys form three sets, http, https and socks, each with host, password, port and user,
	 * twelve keys in all.
	 */
	public static final String PROXY_HTTP_HOST = "proxy.http.host";

	public static final String PROXY_HTTP_PASSWORD = "proxy.http.password";

	public static final String PROXY_HTTP_PORT = "proxy.http.port";

	public static final String PROXY_HTTP_USER = "proxy.http.user";

	public static final String PROXY_HTTPS_HOST = "proxy.https.host";

	public static final String PROXY_HTTPS_PASSWORD = "proxy.https.password";

	public static final String PROXY_HTTPS_PORT = "proxy.https.port";

	public static final String PROXY_HTTPS_USER = "proxy.https.user";

	public static final String PROXY_SOCKS_HOST = "proxy.socks.host";

	public static final String PROXY_SOCKS_PASSWORD = "proxy.socks.password";

	public static final String PROXY_SOCKS_PORT = "proxy.socks.port";

	public static final String PROXY_SOCKS_USER = "proxy.socks.user";

	public static final String SERVER_STATUS_SCRIPT = "server.status.script";

	public static final String SKIP_WRITE_PERMISSION_CHECK = "skip.write.permission.check";

	/**
	 * Paired with the path key below; one switches the indexer, the other locates it.
	 */
	public static final String TARGET_PLATFORM_INDEXER_ENABLED = "target.platform.indexer.enabled";

	public static final String TARGET_PLATFORM_INDEXER_PATH = "target.platform.indexer.path";

	/**
	 * The key text starts with enable while the constant name starts with TEMP, so search by key
	 * string when tracing where this setting is used.
	 */
	public static final String TEMP_BACKUP_ENABLED = "enable.temporary.backup";

	public static final String TUNNEL_WEB_PATH = "tunnel.web.path";

	public static final String UPDATE_CACHE = "update.cache";

	public static final String WAR_PATH = "war.path";
}
