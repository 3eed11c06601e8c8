/*
 * Gives the patching tool one place to read a profile's settings and the files it keeps under the
 * web application's WEB-INF folder. Profile properties are loaded lazily from the
 * ConfigurationService on the first lookup and cached, and a separate global property set is
 * loaded the same way. Typed getters go through _getProperty, _getPath and the boolean and integer
 * helpers. Stored JSON lists (checksums, new files, new archives, renames) are read from paths
 * built off war.path and parsed with JSONParser; a missing or unreadable file gives an empty list.
 * Derived objects such as the ServerStatus and the patching tool product are created once and
 * reused.
 */
package com.liferay.patching.tool.context;

import com.liferay.patching.tool.error.HelpOutputNotFound;
import com.liferay.patching.tool.error.ServerStatusScriptNotFoundException;
import com.liferay.patching.tool.factory.product.LiferayProductFactory;
import com.liferay.patching.tool.factory.product.PatchingToolProductFactory;
import com.liferay.patching.tool.info.PatchingInfo;
import com.liferay.patching.tool.patches.model.FileChecksum;
import com.liferay.patching.tool.patches.model.RenamesListEntry;
import com.liferay.patching.tool.patches.provider.PatchProvider;
import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.patching.tool.product.PatchingToolProduct;
import com.liferay.patching.tool.service.ConfigurationService;
import com.liferay.patching.tool.service.FileService;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.patching.tool.util.json.JSONParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Context {

	/**
	 * The profile name picks which property set _configService loads. Nothing is read here, so a
	 * bad profile only shows up on the first property lookup.
	 */
	public Context(String profile) {
		_profile = profile;
		_configService = ServiceRegistry.getConfigService();
		_defaultLocale = new Locale("en", "US");
	}

	public boolean developmentMode() {
		return _getBooleanProperty("development.mode", false);
	}

	public String getBackupPath() {
		return _getCompleteFilePath("patching-backup.zip");
	}

	/**
	 * A per-patch backup sits beside the shared one, with the patch name as a prefix.
	 */
	public String getBackupPath(String patchName) {
		return _getCompleteFilePath(patchName, "backup.zip");
	}

	/**
	 * Each call reads output/help/help-<command>.output afresh, so "install" maps to
	 * output/help/help-install.output. Any IOException becomes HelpOutputNotFound carrying the
	 * command name.
	 */
	public String getConcreteHelpOutput(String helpCommand)
		throws HelpOutputNotFound {

		try {
			return _fileService.readResource(
				MessageFormat.format(
					"output/help/help-{0}.output", helpCommand));
		}
		catch (IOException ioe) {
			throw new HelpOutputNotFound(helpCommand);
		}
	}

	/**
	 * A missing or non-numeric connection.timeout falls back to 5000; see _getIntegerProperty.
	 */
	public Integer getConnectionTimeout() {
		return _getIntegerProperty("connection.timeout", 5000);
	}

	public FileService getFileService() {
		return _fileService;
	}

	/**
	 * The general help text is cached after the first successful read. A failed read leaves the
	 * cache null, so the next call tries again.
	 */
	public String getGeneralHelpOutput() throws HelpOutputNotFound {
		if (_generalHelpOutput != null) {
			return _generalHelpOutput;
		}

		try {
			_generalHelpOutput = _readResource("output/help/help-general.output");
		}
		catch (IOException ioe) {
			throw new HelpOutputNotFound();
		}

		return _generalHelpOutput;
	}

	public String getGlobalLibPath() {
		return _getPath("global.lib.path");
	}

	public String getLiferayHomePath() {
		return _getPath("liferay.home");
	}

	/**
	 * Not cached: the factory is asked for a product on every call, unlike getPatchingToolProduct.
	 */
	public LiferayProduct getLiferayProduct() {
		return LiferayProductFactory.getProduct(this);
	}

	public String getOSGiBasePath() {
		return _getPath("module.framework.base.path");
	}

	public String getOSGiCorePath() {
		return _getPath("module.framework.core.path");
	}

	public String getOSGiMarketplacePath() {
		return _getPath("module.framework.marketplace.path");
	}

	public String getOSGiModulesPath() {
		return _getPath("module.framework.modules.path");
	}

	public String getOSGiPortalPath() {
		return _getPath("module.framework.portal.path");
	}

	public String getOSGiStaticPath() {
		return _getPath("module.framework.static.path");
	}

	public String getPatchesFolder() {
		return _getProperty("patches.folder");
	}

	public PatchingInfo getPatchingInfo() {
		if (_patchingInfo == null) {
			_patchingInfo = new PatchingInfo();
		}

		return _patchingInfo;
	}

	/**
	 * Reads patcher.properties from disk on every call into a new Properties object. A missing
	 * file yields an empty set. A load error is logged, and whatever was read before the failure
	 * is returned.
	 */
	public Properties getPatchingProperties() {
		var filePath = getPatchingPropertiesFile();

		var props = new Properties();

		if (Files.exists(Paths.get(filePath))) {
			try (FileInputStream fis = new FileInputStream(filePath)) {
				props.load(fis);
			}
			catch (Exception exception) {
				_log.error(
					"Problem encountered while loading the patching properties");
				_log.debug(exception);
			}
		}
		else {
			_log.debug(filePath + " does not exist");
		}

		return props;
	}

	/**
	 * Relies on getWarPath ending in a slash, which _getPath ensures for non-null values.
	 */
	public String getPatchingPropertiesFile() {
		return new StringBuilder()
			.append(getWarPath())
			.append("WEB-INF/")
			.append("patcher.properties")
		.toString();
	}

	public PatchingToolProduct getPatchingToolProduct() {
		if (_ptProduct == null) {
			_ptProduct = PatchingToolProductFactory.getProduct();
		}

		return _ptProduct;
	}

	public PatchProvider getPatchProvider() {
		return _patchProvider;
	}

	/**
	 * Picks the jar location relative to the war folder once, then caches it. When
	 * WEB-INF/shielded-container-lib exists, the jar is taken from there; otherwise it comes from
	 * WEB-INF/lib. setPortalImplPath replaces the cached value and skips this check.
	 */
	public String getPortalImplPath() {
		if (_portalImplPath == null) {
			if (Files.exists(
					Paths.get(getWarPath() + "/WEB-INF/shielded-container-lib"))) {
				_portalImplPath =
					"WEB-INF/shielded-container-lib/portal-impl.jar";
			}
			else {
				_portalImplPath = "WEB-INF/lib/portal-impl.jar";
			}
		}

		return _portalImplPath;
	}

	@Deprecated
	public String getPortalSqlFolder() {
		// Built from getPortalImplPath at first use, so a later setPortalImplPath does not change
		// a folder that is already cached.
		if (_portalSqlFolder == null) {
			_portalSqlFolder =
				getPortalImplPath() + "/com/liferay/portal/tools/sql/dependencies";
		}

		return _portalSqlFolder;
	}

	public String getProfile() {
		return _profile;
	}

	public String getProxyHTTPHost() {
		return _getProperty("proxy.http.host");
	}

	public String getProxyHTTPPassword() {
		return _getProperty("proxy.http.password");
	}

	/**
	 * When not configured, the proxy ports fall back to the protocol defaults of 80, 443 and 1080.
	 */
	public String getProxyHTTPPort() {
		return _getProperty("proxy.http.port", "80");
	}

	public String getProxyHTTPSHost() {
		return _getProperty("proxy.https.host");
	}

	public String getProxyHTTPSPassword() {
		return _getProperty("proxy.https.password");
	}

	public String getProxyHTTPSPort() {
		return _getProperty("proxy.https.port", "443");
	}

	public String getProxyHTTPSUser() {
		return _getProperty("proxy.https.user");
	}

	public String getProxyHTTPUser() {
		return _getProperty("proxy.http.user");
	}

	public String getProxySocksHost() {
		return _getProperty("proxy.socks.host");
	}

	public String getProxySocksPassword() {
		return _getProperty("proxy.socks.password", "");
	}

	public String getProxySocksPort() {
		return _getProperty("proxy.socks.port", "1080");
	}

	public String getProxySocksUser() {
		return _getProperty("proxy.socks.user");
	}

	/**
	 * One ServerStatus per Context, created on first use and bound to this context so it can look
	 * up the status script.
	 */
	public ServerStatus getServerStatus() {
		if (_serverStatus == null) {
			_serverStatus = new ServerStatus(this);
		}

		return _serverStatus;
	}

	/**
	 * Only reads server.status.script. The result may be null, and ServerStatus checks it before
	 * running anything.
	 */
	public String getServerStatusScriptPath()
		throws ServerStatusScriptNotFoundException {

		return _getProperty("server.status.script");
	}

	public String getStoredChecksumFilePath() {
		return _getCompleteFilePath("checksums.json");
	}

	/**
	 * Parsed anew from checksums.json on every call; an absent or unreadable file gives an empty
	 * list.
	 */
	public List<FileChecksum> getStoredFileChecksums() {
		return _loadStoredCheckSums();
	}

	public String getStoredNewArchivesFilePath() {
		return _getCompleteFilePath("new_archives.json");
	}

	public String getStoredNewArchivesFilePath(String patchName) {
		return _getCompleteFilePath(patchName, "new_archives.json");
	}

	public List<String> getStoredNewArchivesList() {
		return _loadStoredNewArchivesList("");
	}

	/**
	 * With a hotfix name, the file read is <war>/WEB-INF/<hotfix>-new_archives.json; otherwise it
	 * is the shared new_archives.json.
	 */
	public List<String> getStoredNewArchivesList(String hotfixName) {
		return _loadStoredNewArchivesList(hotfixName);
	}

	public String getStoredNewFilesFilePath() {
		return _getCompleteFilePath("new_files.json");
	}

	public String getStoredNewFilesFilePath(String patchName) {
		return _getCompleteFilePath(patchName, "new_files.json");
	}

	public List<String> getStoredNewFilesList() {
		return _loadStoredNewFilesList("");
	}

	public List<String> getStoredNewFilesList(String hotfixName) {
		return _loadStoredNewFilesList(hotfixName);
	}

	public List<RenamesListEntry> getStoredRenamesList() {
		return _loadStoredRenamesList("");
	}

	public List<RenamesListEntry> getStoredRenamesList(String hotfixName) {
		return _loadStoredRenamesList(hotfixName);
	}

	public String getStoredRenamesListFilePath() {
		return _getCompleteFilePath("renames.json");
	}

	public String getStoredRenamesListFilePath(String patchName) {
		return _getCompleteFilePath(patchName, "renames.json");
	}

	public String getWarPath() {
		return _getPath("war.path");
	}

	/**
	 * Read from the global properties rather than the profile. The result is cached in a Boolean,
	 * so the lookup happens once and later changes to the global settings are not seen.
	 */
	public boolean isDebugLoggingEnabled() {
		if (_debugLoggingEnabled == null) {
			_debugLoggingEnabled = _getGlobalBooleanProperty(
				"enable.debug.logging", false);
		}

		return _debugLoggingEnabled;
	}

	public boolean isSkipWritePermissionCheck() {
		return _getBooleanProperty("skip.write.permission.check", false);
	}

	public boolean isTargetPlatformIndexerEnabled() {
		return _getBooleanProperty("target.platform.indexer.enabled", false);
	}

	public void setPortalImplPath(String portalImplPath) {
		_portalImplPath = portalImplPath;
	}

	public void setPortalSqlFolder(String portalSqlFolder) {
		_portalSqlFolder = portalSqlFolder;
	}

	/**
	 * Changes only the profile properties already loaded in memory. If no getter has loaded them
	 * yet, the call has no effect, and the later lazy load will not contain the value.
	 */
	public void setProperty(String key, String value) {
		if (_configuration != null) {
			_configuration.setProperty(key, value);
		}
	}

	public boolean tempBackupEnabled() {
		return _getBooleanProperty("enable.temporary.backup", false);
	}

	/**
	 * Defaults to true when update.cache is absent. Any present value other than "true" (ignoring
	 * case and surrounding spaces) turns it off.
	 */
	public boolean updateCache() {
		return _getBooleanProperty("update.cache", true);
	}

	/**
	 * Trims before parsing, so " TRUE " reads as true, while values like "yes" or "1" read as
	 * false.
	 */
	private boolean _getBooleanProperty(String property, boolean defaultValue) {
		String value = _getProperty(property);

		if (StringUtil.isNull(value)) {
			return defaultValue;
		}

		String trimmedValue = value.trim();

		return Boolean.parseBoolean(trimmedValue);
	}

	/**
	 * getWarPath already ends in "/", so war.path "/opt/portal" and "checksums.json" give
	 * "/opt/portal/WEB-INF/checksums.json".
	 */
	private String _getCompleteFilePath(String fileName) {
		return getWarPath() + "WEB-INF/" + fileName;
	}

	/**
	 * For example patch "hotfix-1" and "backup.zip" give "<war>/WEB-INF/hotfix-1-backup.zip". The
	 * parts are joined as they are, with no pattern processing.
	 */
	private String _getCompleteFilePath(String patchName, String fileName) {
		return getWarPath() + "WEB-INF/" + patchName + "-" + fileName;
	}

	/**
	 * Returns the file's content, or an empty string when the file is missing or an IOException
	 * occurs. Both cases are logged only at debug level, so callers cannot tell them apart from an
	 * empty file.
	 */
	private String _getFileContent(String path) {
		File file = new File(path);

		if (Files.notExists(file.toPath())) {
			_log.debug("File " + path + " does not exist");

			return "";
		}

		try {
			return _fileService.read(file);
		}
		catch (IOException ioe) {
			_log.debug(ioe, ioe);
			_log.debug("Cannot read the content of " + path);

			return "";
		}
	}

	/**
	 * Uses the hotfix-prefixed path when a hotfix name is given, else the shared file of that
	 * name.
	 */
	private String _getFileContentByHotfixName(
		String hotfixName, String fileName) {

		String filePath;

		if (!StringUtil.isNull(hotfixName)) {
			filePath = _getCompleteFilePath(hotfixName, fileName);
		}
		else {
			filePath = _getCompleteFilePath(fileName);
		}

		return _getFileContent(filePath);
	}

	private boolean _getGlobalBooleanProperty(
		String property, boolean defaultValue) {

		String value = _getGlobalProperty(property);

		if (StringUtil.isNull(value)) {
			return defaultValue;
		}

		String trimmedValue = value.trim();

		return Boolean.parseBoolean(trimmedValue);
	}

	private String _getGlobalProperty(String key) {
		return _getGlobalProperty(key, null);
	}

	/**
	 * Global properties are fetched once from _configService and kept in _globalConfiguration.
	 * Without a usable default, the one-argument getProperty is used, which yields null for a
	 * missing key.
	 */
	private String _getGlobalProperty(String key, String defaultValue) {
		if (_globalConfiguration == null) {
			_globalConfiguration = _configService.getGlobalProperties();
		}

		if (StringUtil.isNull(defaultValue)) {
			return _globalConfiguration.getProperty(key);
		}
		else {
			return _globalConfiguration.getProperty(key, defaultValue);
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text. An
	 * unset key and a value like "abc" therefore both return the default, e.g. 5000 for
	 * connection.timeout.
	 */
	private Integer _getIntegerProperty(String property, int defaultValue) {
		int value;

		try {
			value = Integer.parseInt(_getProperty(property));
		}
		catch (NumberFormatException nfe) {
			return defaultValue;
		}

		return value;
	}

	/**
	 * Normalizes the configured path with StringUtil.pathNormalizeToUnix and adds a trailing
	 * slash, so callers can append relative parts directly: "/opt/portal" becomes "/opt/portal/".
	 * A null result is passed through.
	 */
	private String _getPath(String property) {
		String path = StringUtil.pathNormalizeToUnix(_getProperty(property));

		if (path == null) {
			return null;
		}

		if (!path.endsWith("/")) {
			path += "/";
		}

		return path;
	}

	private String _getProperty(String key) {
		return _getProperty(key, null);
	}

	/**
	 * Loads the profile properties on first use, passing this context to the configuration
	 * service. A default is applied only when StringUtil.isNull does not report it.
	 */
	private String _getProperty(String key, String defaultValue) {
		if (_configuration == null) {
			_configuration = _configService.getProperties(_profile, this);
		}

		if (StringUtil.isNull(defaultValue)) {
			return _configuration.getProperty(key);
		}

		return _configuration.getProperty(key, defaultValue);
	}

	private List<FileChecksum> _loadStoredCheckSums() {
		String content = _getFileContent(getStoredChecksumFilePath());

		if (StringUtil.isNull(content)) {
			return new ArrayList<>();
		}

		JSONParser parser = new JSONParser();

		return parser.parseChecksum(content);
	}

	private List<String> _loadStoredNewArchivesList(String hotfixName) {
		String content = _getFileContentByHotfixName(
			hotfixName, "new_archives.json");

		if (StringUtil.isNull(content)) {
			return new ArrayList<>();
		}

		JSONParser parser = new JSONParser();

		return parser.parseNewArchives(content);
	}

	private List<String> _loadStoredNewFilesList(String hotfixName) {
		String content = _getFileContentByHotfixName(
			hotfixName, "new_files.json");

		if (StringUtil.isNull(content)) {
			return new ArrayList<>();
		}

		var parser = new JSONParser();

		return parser.parseNewFiles(content);
	}

	private List<RenamesListEntry> _loadStoredRenamesList(String hotfixName) {
		String filePath;

		if (!StringUtil.isNull(hotfixName)) {
			filePath = getStoredRenamesListFilePath(hotfixName);
		}
		else {
			filePath = getStoredRenamesListFilePath();
		}

		String content = _getFileContent(filePath);

		if (StringUtil.isNull(content)) {
			return new ArrayList<>();
		}

		var parser = new JSONParser();

		return parser.parseRenamesListDocumentation(content);
	}

	private String _readResource(String path) throws IOException {
		return _fileService.readResource(path);
	}

	private static Logger _log = LogManager.getLogger(Context.class);

	private ConfigurationService _configService;
	/**
	 * Profile properties, null until the first _getProperty call; setProperty writes into this
	 * object.
	 */
	private Properties _configuration = null;
	private Boolean _debugLoggingEnabled = null;
	private Locale _defaultLocale;
	private FileService _fileService = ServiceRegistry.getFileService();
	private String _generalHelpOutput;
	private Properties _globalConfiguration = null;
	private PatchingInfo _patchingInfo;
	private PatchProvider _patchProvider = new PatchProvider();
	/**
	 * Cached jar path relative to the war folder; null means it has not been resolved yet.
	 */
	private String _portalImplPath = null;
	private String _portalSqlFolder = null;
	private String _profile;
	private PatchingToolProduct _ptProduct;
	private ServerStatus _serverStatus;

}
