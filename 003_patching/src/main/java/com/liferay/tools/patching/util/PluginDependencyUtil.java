package com.liferay.tools.patching.util;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.PatchFormatException;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plugin Dependency Utils
 *
 */
public class PluginDependencyUtil {

	/**
	 * Returns the MD5 hashes of the servlet filter files found in the product,
	 * keyed by file name.
	 *
	 * @param product the product being patched
	 * @return map of the filter file hashes
	 * @throws NoSuchAlgorithmException if the algoritm cannot be found
	 * @throws UnsupportedEncodingException if the encoding is not valid
	 */
	public static Map<String, String> getServletFiltersHashMap(BinaryProduct product) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// A file that is missing or unreadable is hashed as an empty string, so two runs that both
		// lack it compare as unchanged.
		Map<String, String> filtersHashMap = new HashMap<String, String>();

		// TrueVFS TFile treats portal-impl.jar as a directory, so these paths read entries inside
		// the jar.
		for (String path : _servletFilterPaths) {
			// read source
			TFile file = new TFile(Configuration.getWarPath() + path);
			String content = "";
			try {
				if (file.exists()) {
					content = FileUtil.read(file);
				}
			}
			catch (IOException ioe) {
				_log.debug("Cannot open " + file.getName(), ioe);
			}

			// Keys are bare file names. The six paths end in distinct names, so no entry
			// overwrites another.
			filtersHashMap.put(file.getName(), StringUtil.getHash(content, "MD5"));
		}

		return filtersHashMap;
	}

	/**
	 * Checks if all the filters are unchanged by comparing two filter hash maps.
	 *
	 * @param hashMap1 filter hash map 1
	 * @param hashMap2 filter hash map 2
	 * @return true if all the filters are unchanged, false otherwise
	 */
	public static boolean isFilterHashMapUnchanged(Map<String, String> hashMap1, Map<String, String> hashMap2) {
		// Only keys of hashMap1 are checked, and extra keys in hashMap2 are ignored. hashMap2 must
		// contain every key of hashMap1, because get returns null otherwise and equals then throws
		// NullPointerException.
		for (Map.Entry<String, String> entry : hashMap1.entrySet()) {
			String filter = entry.getKey();
			String hash   = entry.getValue();

			if (!hashMap2.get(filter).equals(hash)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Loads the known plugin dependencies from the patching tool repository
	 *
	 * @param product the product being patched
	 * @return the known plugin dependencies
	 * @throws Exception if the load process fails
	 */
	public static PluginDependency[] load(Product product) throws Exception {
		TFile file = new PTFile(product.getBackupFilename("deps", _dependenciesFilename)).getFile();

		return loadFile(file);
	}

	/**
	 * Loads the known plugin dependencies from an XML file to the product
	 *
	 * @param file the XML file with the plugin dependencies
	 * @return the known plugin dependencies
	 * @throws Exception if the load process fails
	 */
	public static PluginDependency[] loadFile(TFile file) throws Exception {
		// A missing file means no known dependencies, not an error.
		if (!file.exists()) {
			return new PluginDependency[]{};
		}

		Document doc = XMLUtil.getDocument(new TFileInputStream(file));
		return loadPluginDependencies(doc);
	}

	/**
	 * Loads the known plugin dependencies from an XML document
	 *
	 * @param doc the XML document to load from
	 * @return the known plugin dependencies
	 * @throws PatchFormatException if the format is not valid
	 */
	public static PluginDependency[] loadPluginDependencies(Document doc) throws PatchFormatException {
		NodeList pluginDependenciesNodes = doc.getElementsByTagName("plugin-dependencies");

		// getElementsByTagName searches the whole document. Zero or several "plugin-dependencies"
		// elements, or an empty one, yield an empty array.
		if ((pluginDependenciesNodes == null) || (pluginDependenciesNodes.getLength() != 1) || !pluginDependenciesNodes.item(0).hasChildNodes()) {
			return new PluginDependency[]{};
		}

		NodeList pluginDependencyNodes = pluginDependenciesNodes.item(0).getChildNodes();
		Set<PluginDependency> pluginDependenciesSet = new HashSet<PluginDependency>();

		for (int i = 0; i < pluginDependencyNodes.getLength(); i++) {
			Node node = pluginDependencyNodes.item(i);
			String nodeName = node.getNodeName();

			// Text, whitespace and comment nodes between elements have names such as "#text", so
			// this check skips them.
			if ((nodeName == null) || !nodeName.equals("plugin-dependency")) {
				continue;
			}

			// Collected in a HashSet, so dependencies that are equal collapse into one, and the
			// array order is unspecified.
			pluginDependenciesSet.add(new PluginDependency(node));
		}

		return pluginDependenciesSet.toArray(new PluginDependency[pluginDependenciesSet.size()]);
	}

	/**
	 * Saves the plugin dependencies to an output stream as an XML document
	 *
	 * @param pluginDependencies the plugin dependencies to save
	 * @param os the output stream to write to
	 * @throws ParserConfigurationException if the parsing configuration is not valid
	 * @throws TransformerException if there is a transformation exception
	 */
	public static void toXml(PluginDependency[] pluginDependencies, OutputStream os) throws ParserConfigurationException, TransformerException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		Document doc = docBuilder.newDocument();

		// The root element is always written, so an empty array still produces a valid document
		// that loadPluginDependencies reads back as empty.
		Element rootElement = doc.createElement("plugin-dependencies");
		doc.appendChild(rootElement);

		for (PluginDependency pluginDependency : pluginDependencies) {
			rootElement.appendChild(pluginDependency.export(doc));
		}

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(os);

		transformer.transform(source, result);
	}

	private static Logger _log = Logger.getLogger(PluginDependencyUtil.class);

	private static String _dependenciesFilename = "plugin_dependencies.xml";

	private static String[] _servletFilterPaths
		= {"/WEB-INF/liferay-web.xml",
			"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/session-filters-web.xml",
			"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/ignore-filters-web.xml",
			"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/servlet-context-include-filters-web.xml",
			"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/remoting-web.xml",
			"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/speed-filters-web.xml"
	};

}
