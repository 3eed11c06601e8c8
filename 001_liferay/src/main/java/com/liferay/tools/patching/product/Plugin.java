/*
 * Loads a plugin folder's identity and its overrides. The constructor reads the name, author and
 * module ID from liferay-plugin-package.xml, or from the properties file when the XML is absent. A
 * non-empty forced module ID then replaces the parsed one. It next collects the custom JSP list
 * named by liferay-hook.xml and the files under the ext folders. Getters return these results, and
 * the PluginPackage is built lazily on first request.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.PluginFormatException;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.XMLUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The class for a plugin object.
 *
 */
public class Plugin {

	public Plugin(Product product, String path, String forcedModuleId)
			throws PluginFormatException {

		this._path = path;
		this._product = product;

		File pluginXml = new File(
			path + "/" + XML_PATH);

		if (pluginXml.exists()) {
			this._parsePluginPackageXml(pluginXml);
		}
		else {
			File pluginProps = new File(
				path + "/" + PROPERTIES_PATH);

			if (pluginProps.exists()) {
				this._parseProperties(pluginProps);
			}
			else {
				// With neither descriptor present, the plugin cannot be identified.
				throw new PluginFormatException(
					"Couldn't find plugin descriptors.");
			}
		}

		if (!StringUtil.isNull(forcedModuleId)) {
			this._moduleId = forcedModuleId;
		}

		_loadCustomJsps();

		_loadExtChanges();
	}

	public String[] getCustomJsps() {
		return _customJsps;
	}

	public String[] getExtChanges() {
		return _extChanges;
	}

	public File getFile(String name) {
		return new File(getPath() + "/" + name);
	}

	public String getModuleId() {
		return _moduleId;
	}

	public String getName() {
		return _name;
	}

	public String getPath() {
		return _path;
	}

	/**
	 * Created once and cached, so later calls return the same object.
	 */
	public PluginPackage getPluginPackage() {
		if (_pluginPackage == null) {
			_pluginPackage = new PluginPackage(getPath());
		}

		return _pluginPackage;
	}

	public String getVendor() {
		return _author;
	}

	@Override
	public String toString() {
		return _name;
	}

	/**
	 * First tries to derive the ID from the plugin folder name, which is the grandparent path of
	 * WEB-INF/liferay-plugin-package.properties. For "my-portlet-6.2.0.war" the greedy pattern
	 * gives "my", "portlet" and "6.2.0", so the ID is groupId/my-portlet/6.2.0/war. Any exception
	 * in that attempt is swallowed and the fallback is used.
	 */
	private String _constructModuleId(
		File propsFile, Properties props) {

		String groupId = _getProperty(props, "module-group-id");

		try {
			StringBuffer sb = new StringBuffer();

			String pluginFileName =
				FileUtil.getFileName(propsFile.getParentFile().getParent());

			Matcher m = _pluginNamePattern.matcher(pluginFileName);

			if (m.find()) {
				sb.append(groupId);
				sb.append("/");
				sb.append(m.group(1));
				sb.append("-");
				sb.append(m.group(2));
				sb.append("/");
				sb.append(m.group(3));
				sb.append("/");
				sb.append("war");

				return sb.toString();
			}
		}
		catch (Exception e) {
		}

		StringBuffer sb = new StringBuffer();

		// Fallback built from the display name: "My Hook" becomes "my-hook-plugin", followed by
		// the product version, a dot and module-incremental-version. A missing property is
		// appended as the text "null".
		String version = _getProperty(props, "module-incremental-version");

		sb.append(groupId);
		sb.append("/");
		sb.append(
			_name.toLowerCase().replaceAll(
				"[^a-z0-9-]", "-"));
		sb.append("-plugin");
		sb.append("/");
		sb.append(_product.getVersion());
		sb.append(".");
		sb.append(version);
		sb.append("/");
		sb.append("war");

		return sb.toString();
	}

	/**
	 * Returns trimmed values; absent keys stay null.
	 */
	private String _getProperty(Properties props, String name) {
		String value = props.getProperty(name);

		if (value == null) {
			return null;
		}
		else {
			return value.trim();
		}
	}

	private String _getXmlElement(Document doc, String name)
		throws PluginFormatException {

		NodeList nodes = doc.getElementsByTagName(name);

		// Exactly one element is required; zero or duplicate elements and blank text all raise
		// PluginFormatException.
		if (nodes.getLength() != 1) {
			throw new PluginFormatException("Missing XML element " + name);
		}

		String value = nodes.item(0).getTextContent();

		if (StringUtil.isNull(value)) {
			throw new PluginFormatException(name + " is null or empty");
		}

		return value;
	}

	private void _loadCustomJsps() {
		// Set before any check, so a missing hook file, a missing directory or a parse error
		// leaves an empty array rather than null.
		_customJsps = new String[0];

		String hookXmlPath = _path + "/" + HOOK_XML_PATH;
		File hookXml = new File(hookXmlPath);

		if (!hookXml.exists()) {
			return;
		}

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(hookXml);

			Document doc = XMLUtil.getDocument(fis);

			// custom-jsp-dir is resolved relative to the plugin folder.
			String path = XMLUtil.getTextContent(doc, "custom-jsp-dir");

			File customJspsDir = new File(_path + "/" + path);

			if (!customJspsDir.exists() || !customJspsDir.isDirectory()) {
				return;
			}

			_customJsps = FileUtil.getFileList(customJspsDir);
		}
		catch (Exception e) {
			_log.debug("Error while parsing " + hookXmlPath, e);
		}
		finally {
			FileUtil.closeFileInputStream(fis);
		}
	}

	/**
	 * Gathers files from the six ext folders in a fixed order; folders that don't exist add
	 * nothing.
	 */
	private void _loadExtChanges() {
		List<String> extChanges = new ArrayList<String>();

		_loadExtFolder(
			extChanges, "WEB-INF/ext-impl/ext-impl.jar");

		_loadExtFolder(
			extChanges, "WEB-INF/ext-service/ext-service.jar");

		_loadExtFolder(
			extChanges, "WEB-INF/ext-util-bridges/ext-util-bridges.jar");

		_loadExtFolder(
			extChanges, "WEB-INF/ext-util-java/ext-util-java.jar");

		_loadExtFolder(
			extChanges, "WEB-INF/ext-util-taglib/ext-util-taglib.jar");

		_loadExtFolder(
			extChanges, "WEB-INF/ext-web/docroot");

		_extChanges = extChanges.toArray(new String[extChanges.size()]);
	}

	private void _loadExtFolder(List<String> extChanges, String folderName) {
		File folder = new File (_path + "/" + folderName);

		if (folder.exists() && folder.isDirectory()) {
			try {
				String[] files = FileUtil.getFileList(folder);

				for (String file : files) {
					// Manifest files are skipped, and each entry is prefixed with its folder so
					// paths stay relative to the plugin.
					if (!file.endsWith("MANIFEST.MF")) {
						extChanges.add(folderName + "/" + file);
					}
				}
			}
			catch (Exception e) {
				_log.debug(
					"Error while loading ext folder " + folderName +
					" for plugin " + this.getName(), e);
			}
		}
	}

	private void _parsePluginPackageXml(File file)
			throws PluginFormatException {

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);

			Document doc = XMLUtil.getDocument(fis);

			_name = _getXmlElement(doc, "name");
			_moduleId = _getXmlElement(doc, "module-id");
			_author = _getXmlElement(doc, "author");
		}
		catch (PluginFormatException e) {
			// Format errors pass through unchanged; other failures are wrapped.
			throw e;
		}
		catch (Exception e) {
			throw new PluginFormatException(e);
		}
		finally {
			FileUtil.closeFileInputStream(fis);
		}
	}


	private void _parseProperties(File file)
			throws PluginFormatException {

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);

			Properties props = new Properties();

			props.load(fis);

			// _name must be set before _constructModuleId, because its fallback reads it. A
			// missing name there causes an exception that this method's catch wraps as
			// PluginFormatException.
			this._name = _getProperty(props, "name");
			this._author = _getProperty(props, "author");
			this._moduleId = _constructModuleId(file, props);

		}
		catch (Exception e) {
			throw new PluginFormatException(e);
		}
		finally {
			FileUtil.closeFileInputStream(fis);
		}
	}

	private static Logger _log = Logger.getLogger(Plugin.class);

	/**
	 * Groups are the base name, a lower-case type word and a numeric version; the greedy first
	 * group keeps earlier hyphens in the base name.
	 */
	private static Pattern _pluginNamePattern =
		Pattern.compile("(.*)-([a-z]+)-([0-9.]+).war");

	public static final String HOOK_XML_PATH =
		"/WEB-INF/liferay-hook.xml";

	public static final String PROPERTIES_PATH =
		"/WEB-INF/liferay-plugin-package.properties";

	public static final String XML_PATH =
		"/WEB-INF/liferay-plugin-package.xml";

	private String _author;
	private String[] _customJsps;
	private String[] _extChanges;
	private String _moduleId;
	private String _name;
	private String _path;
	private PluginPackage _pluginPackage;
	private Product _product;
}
