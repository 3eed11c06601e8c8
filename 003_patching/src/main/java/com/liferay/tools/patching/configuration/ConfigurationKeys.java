/*
 * Names the property keys that the profile and default properties files may set. Configuration
 * passes these strings to its property and path getters, which read them from one shared
 * Properties object filled by load.
 */
package com.liferay.tools.patching.configuration;

public class ConfigurationKeys {

	public static final String AUTO_UPDATE_PLUGINS = "auto.update.plugins";

	/**
	 * Read as an integer; a missing or non-numeric value makes Configuration use 5000.
	 */
	public static final String CONNECTION_TIMEOUT = "connection.timeout";

	public static final String DEVELOPMENT_MODE = "development.mode";

	/**
	 * Path keys such as this one are read through _getPath, which returns the value with a
	 * trailing slash.
	 */
	public static final String GLOBAL_LIB_PATH = "global.lib.path";

	public static final String JDK_VERSION = "jdk.version";

	public static final String LIFERAY_HOME = "liferay.home";

	public static final String MODULE_FRAMEWORK_BASE_PATH =
		"module.framework.base.path";

	public static final String MODULE_FRAMEWORK_CORE_PATH =
		"module.framework.core.path";

	public static final String MODULE_FRAMEWORK_MARKETPLACE_PATH =
		"module.framework.marketplace.path";

	public static final String MODULE_FRAMEWORK_MODULES_PATH =
		"module.framework.modules.path";

	public static final String MODULE_FRAMEWORK_PORTAL_PATH =
		"module.framework.portal.path";

	public static final String MODULE_FRAMEWORK_STATIC_PATH =
		"module.framework.static.path";

	public static final String MODULE_FRAMEWORK_STOP_WAIT_TIMEOUT =
		"module.framework.stop.wait.timeout";

	/**
	 * load sets this to "patches/" by default; the value must name an existing directory, or load
	 * throws ConfigurationException.
	 */
	public static final String PATCHES_FOLDER = "patches.folder";

	/**
	 * Only the exact value "source" makes isSourceNecessary true; any other value, or none, gives
	 * false.
	 */
	public static final String PATCHING_MODE = "patching.mode";

	public static final String PLUGIN_DISCOVERY_METHOD =
		"plugin.discovery.method";

	public static final String PLUGIN_EXCLUDE_PATHS = "plugin.exclude.paths";

	public static final String PLUGIN_LIST = "plugin.list";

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
	 * Parsed with Boolean.valueOf and defaulting to "false", so only "true" in any letter case
	 * enables it.
	 */
	public static final String SKIP_WRITE_PERMISSION_CHECK =
		"skip.write.permission.check";

	public static final String SOURCE_PATH = "source.path";

	/**
	 * load sets this to "store/" by default, and setStorePath can override the cached path.
	 */
	public static final String STORE_PATH = "store.path";

	/**
	 * Parsed like skip.write.permission.check and cached after the first read.
	 */
	public static final String TARGET_PLATFORM_INDEXER_ENABLED =
		"target.platform.indexer.enabled";

	public static final String TARGET_PLATFORM_INDEXER_PATH =
		"target.platform.indexer.path";

	public static final String TUNNEL_WEB_PATH = "tunnel.web.path";

	public static final String UPDATE_CACHE = "update.cache";

	/**
	 * The patching history file path is built under WEB-INF of this path.
	 */
	public static final String WAR_PATH = "war.path";

}
