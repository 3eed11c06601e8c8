/*
 * Collects, as string constants, the property key names used in the patching profile files.
 */
package com.liferay.tools.patching.configuration;

public class ConfigurationKeys {

	public static final String AUTO_UPDATE_PLUGINS = "auto.update.plugins";

	/**
	 * Configuration.getConnectionTimeout reads the literal key rather than this constant, so
	 * renaming one does not change the other.
	 */
	public static final String CONNECTION_TIMEOUT = "connection.timeout";

	public static final String DEVELOPMENT_MODE = "development.mode";

	public static final String GLOBAL_LIB_PATH = "global.lib.path";

	public static final String JDK_VERSION = "jdk.version";

	/**
	 * Defaults to 'patches/' and must name an existing directory when a profile loads.
	 */
	public static final String PATCHES_FOLDER = "patches.folder";

	/**
	 * Configuration.isSourceNecessary treats only the value 'source' as requiring source files.
	 */
	public static final String PATCHING_MODE = "patching.mode";

	public static final String PLUGIN_DISCOVERY_METHOD =
			"plugin.discovery.method";

	public static final String PLUGIN_EXCLUDE_PATHS = "plugin.exclude.paths";

	public static final String PLUGIN_LIST = "plugin.list";

	/**
	 * A prefix for building keys such as plugin.list, not a complete key itself.
	 */
	public static final String PLUGIN_PREFIX = "plugin.";

	public static final String PLUGINS_PATH = "plugins.path";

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

	/**
	 * Parsed with Boolean.valueOf, and treated as 'false' when absent.
	 */
	public static final String SKIP_WRITE_PERMISSION_CHECK =
		"skip.write.permission.check";

	public static final String SOURCE_PATH = "source.path";

	/**
	 * Defaults to 'store/'; Configuration.setStorePath can replace the resolved value at run time.
	 */
	public static final String STORE_PATH = "store.path";

	public static final String TUNNEL_WEB_PATH = "tunnel.web.path";

	public static final String UPDATE_CACHE = "update.cache";

	public static final String WAR_PATH = "war.path";

}
