/*
 * Describes one deployed plugin found under a portal path. The constructor reads its name, author
 * and module id from liferay-plugin-package.xml, or from liferay-plugin-package.properties when
 * there is no XML, and fails with PluginFormatException when neither exists. It then scans the
 * plugin folder for hook JSP overrides and ext changes. Every field except the plugin package is
 * filled during construction; the package is built on first request and cached. The module id
 * comes from the descriptor, is assembled from the folder name or product version, or is replaced
 * by a caller-supplied id.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.PluginFormatException;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Plugin {

	/**
	 * The XML descriptor wins when both descriptors exist. A non-blank forcedModuleId replaces
	 * whatever id the descriptor produced. Both scans run last, building their paths from _path.
	 */
	public Plugin(Product product, String portalPath, String forcedModuleId) throws PluginFormatException {
		_path = portalPath;
		_product = product;

		TFile pluginXml = new PTFile(_path + "/" + XML_PATH).getFile();

		if (pluginXml.exists()) {
			_parsePluginPackageXml(pluginXml);
		} else {
			TFile pluginProps = new PTFile(_path + "/" +
					PROPERTIES_PATH).getFile();
			if (pluginProps.exists()) {
				_parseProperties(pluginProps);
			} else {
				throw new PluginFormatException(
						"Couldn't find plugin descriptors.");
			}
		}

		if (!StringUtil.isNull(forcedModuleId)) {
			_moduleId = forcedModuleId;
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

	public TFile getFile(String name) {
		return new PTFile(getPath() + "/" +	name).getFile();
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

	public PluginPackage getPluginPackage() {
		// Created on the first call and reused afterwards.
		if (_pluginPackage == null) {
			_pluginPackage = new PluginPackage(getPath());
		}

		return _pluginPackage;
	}

	public String getVendor() {
		return _author;
	}

	public String toString() {
		return _name;
	}

	/**
	 * First derives the id from the plugin folder name. For example, sample-portlet-6.2.0.war
	 * gives groupId/sample-portlet/6.2.0/war. If the name does not match, or anything in that
	 * attempt throws, it falls back to the descriptor name plus the product version.
	 */
	private String _constructModuleId(
			TFile propsFile, Properties props) {

		String groupId = _getProperty(props, "module-group-id");

		try {
			StringBuffer sb = new StringBuffer();

			// propsFile is <path>/WEB-INF/liferay-plugin-package.properties, so the parent of its
			// parent file is the plugin folder itself.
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
				sb.append("/war");

				return sb.toString();
			}
		}
		catch (Exception e) {
		}

		// Fallback example: name "Chat Portlet", product version 6.2 and
		// module-incremental-version 3 give groupId/chat-portlet-plugin/6.2.3/war, because each
		// character outside a-z, 0-9 and hyphen becomes a hyphen.
		StringBuffer sb = new StringBuffer();

		String version = _getProperty(props, "module-incremental-version");

		sb.append(groupId);
		sb.append("/");
		sb.append(_name.toLowerCase(Configuration.getDefaultLocale()).
				replaceAll("[^a-z0-9-]", "-"));
		sb.append("-plugin");

		// Module version

		sb.append("/");
		sb.append(_product.getVersion());
		sb.append(".");
		sb.append(version);

		// Module type

		sb.append("/war");

		return sb.toString();
	}

	private String _getProperty(Properties props, String name) {
		String value = props.getProperty(name);

		if (value == null) {
			return null;
		} else {
			return value.trim();
		}
	}

	/**
	 * Requires exactly one element with this tag anywhere in the document. A missing or repeated
	 * element, or blank text per StringUtil.isNull, raises PluginFormatException.
	 */
	private String _getXmlElement(Document doc, String name)
	throws PluginFormatException {
		NodeList nodes = doc.getElementsByTagName(name);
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
		// Reset to empty first, so every early return or parse error leaves a non-null array.
		_customJsps = new String[0];

		String hookXmlPath = _path + "/" + HOOK_XML_PATH;
		TFile hookXml = new PTFile(hookXmlPath).getFile();

		if (!hookXml.exists()) {
			return;
		}

		TFileInputStream fis = null;

		try {
			fis = new TFileInputStream(hookXml);

			Document doc = XMLUtil.getDocument(fis);

			// custom-jsp-dir is resolved relative to the plugin folder. If it is absent or not a
			// directory, the plugin has no custom JSPs.
			String path = XMLUtil.getTextContent(doc, "custom-jsp-dir");

			TFile customJspsDir =
				new PTFile(_path + "/" + path).getFile();

			if (!customJspsDir.exists() || !customJspsDir.isDirectory()) {
				return;
			}

			_customJsps = FileUtil.getFileList(customJspsDir);
		}
		catch (Exception e) {
			// Parse errors are only logged at debug level, and the hook is treated as having no
			// custom JSPs.
			_log.debug("Error while parsing " + hookXmlPath, e);

			return;
		}
		finally {
			FileUtil.closeFileInputStream(fis);
		}
	}

	private void _loadExtChanges() {
		// Six fixed locations are scanned in this order, and their files are concatenated into one
		// array.
		List<String> extChanges = new ArrayList<String>();

		_loadExtFolder(extChanges, "WEB-INF/ext-impl/ext-impl.jar");
		_loadExtFolder(extChanges, "WEB-INF/ext-service/ext-service.jar");
		_loadExtFolder(extChanges,
				"WEB-INF/ext-util-bridges/ext-util-bridges.jar");
		_loadExtFolder(extChanges, "WEB-INF/ext-util-java/ext-util-java.jar");
		_loadExtFolder(extChanges,
				"WEB-INF/ext-util-taglib/ext-util-taglib.jar");
		_loadExtFolder(extChanges, "WEB-INF/ext-web/docroot");

		_extChanges = extChanges.toArray(new String[extChanges.size()]);
	}

	/**
	 * Each listed file is recorded as folderName plus "/" plus the listed name, and manifests are
	 * skipped. A listing error is logged at debug and adds nothing for that folder.
	 */
	private void _loadExtFolder(List<String> extChanges, String folderName) {
		TFile folder =
			new PTFile(_path + "/" + folderName).getFile();

		if (!folder.exists() || !folder.isDirectory()) {
			return;
		}

		try {
			String[] files = FileUtil.getFileList(folder);

			for (String file : files) {
				if (file.endsWith("MANIFEST.MF")) {
					continue;
				}

				extChanges.add(folderName + "/" + file);
			}
		}
		catch (Exception e) {
			_log.debug("Error while loading ext folder " + folderName +
				" for plugin " + getName(), e);

			return;
		}
	}

	private void _parsePluginPackageXml(TFile file)
			throws PluginFormatException {
		TFileInputStream fis = null;

		try {
			fis = new TFileInputStream(file);
			Document doc = XMLUtil.getDocument(fis);
			_name = _getXmlElement(doc, "name");
			_moduleId = _getXmlElement(doc, "module-id");
			_author = _getXmlElement(doc, "author");
		} catch (PluginFormatException e) {
			throw e;
		} catch (Exception e) {
			throw new PluginFormatException(e);
		} finally {
			FileUtil.closeFileInputStream(fis);
		}
	}

	private void _parseProperties(TFile file)
			throws PluginFormatException {
		TFileInputStream fis = null;

		try {
			fis = new TFileInputStream(file);

			Properties props = new Properties();

			props.load(fis);
			// _name must be set before _constructModuleId runs, because its fallback reads it.
			_name = _getProperty(props, "name");
			_author = _getProperty(props, "author");
			_moduleId = _constructModuleId(file, props);
		} catch (Exception e) {
			throw new PluginFormatException(e);
		} finally {
			FileUtil.closeFileInputStream(fis);
		}
	}

	private static Logger _log = Logger.getLogger(Plugin.class);
	/**
	 * Groups are the base name, a lowercase type word and a dotted version. find() lets the match
	 * sit anywhere in the folder name.
	 */
	private static Pattern _pluginNamePattern =
			Pattern.compile("(.*)-([a-z]+)-([0-9.]+).war");

	public static final String HOOK_XML_PATH = "/WEB-INF/liferay-hook.xml";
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
