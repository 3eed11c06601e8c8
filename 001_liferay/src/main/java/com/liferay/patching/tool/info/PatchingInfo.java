package com.liferay.patching.tool.info;

import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.patching.tool.util.xml.DomParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the infomation that patching-tool reads from a XML
 * file.
 *
 * The information on it has various classifications:
 *
 * - Downgrade warning: the list of issue IDs for which downgrade warning
 *   messages are shown.
 * - Service packs: the fixed issues of each service pack, grouped by
 *   product version.
 * - Help links: links identified by an id.
 *
 */
public class PatchingInfo {

	/**
	 * Default constructor. Sets the path to the default path.
	 */
	public PatchingInfo() {
		// The path is built from the working directory, so the file found depends on where the
		// tool is started.
		_xmlPath = System.getProperty("user.dir") + "/" + "cache" + "/" +
			"patching-tool-info.xml";
		_parser = new DomParser();
   }

	/**
	 * Set the path to the XML file.
	 *
	 */
	public PatchingInfo(String xmlPath) {
		_xmlPath = xmlPath;
		_parser = new DomParser();
	}

	/**
	 * Gets the issue list on the `<downgrade-warning>` element from the
	 * XML information file.
	 *
	 */
	public List<String> getDowngradeWarnings() throws Exception {
		// The document is loaded once on first use and then reused. Later changes to the file are
		// not seen by this instance.
		if (_document == null) {
			_document = _loadXML();
		}

		return _getXmlArrayElement(_document, "downgrade-warning");
	}

	/**
	 * Gets the list of fixed issues of the service packs with the same
	 * build number from the XML file, by using a map with a service
	 * pack number as key and a list with the issue keys.
	 *
	 */
	public Map<Integer, List<String>> getFixedIssuesFromSPs(
			LiferayProduct product)
		throws Exception {

		if (_document == null) {
			_document = _loadXML();
		}

		NodeList nodes = _document.getElementsByTagName("service-pack");

		// Reverse order puts the highest service pack number first.
		Map<Integer, List<String>> fixedIssuesPerSPs = new TreeMap<>(
			Collections.reverseOrder());

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);

			// Only service-pack elements whose parent's version attribute equals the product build
			// number are collected.
			String buildNumber = product.getBuildNumber();

			if (buildNumber.equals((
					_parser.getAttribute(
						node.getParentNode(), "version")))) {

				// The name attribute must parse as an integer, or NumberFormatException is thrown.
				// A duplicate name keeps the last entry.
				Integer key = Integer.parseInt(
					_parser.getAttribute(node, "name"));
				String data = DomParser.getChildElementData(
					node, "fixed-issues");

				// Issue keys are split on commas without trimming.
				fixedIssuesPerSPs.put(key, Arrays.asList(data.split(",")));
			}
		}

		return fixedIssuesPerSPs;
	}

	/**
	 * Gets the text of the `<help-link>` element with the given id from the
	 * XML information file, or null if there is none.
	 *
	 */
	public String getHelpLink(String id) {
		if (_document == null) {
			_document = _loadXML();
		}

		NodeList nodes = _document.getElementsByTagName("help-link");

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);

			// The first help-link with a matching id wins.
			if (id.equals(_parser.getAttribute(node, "id"))) {
				return node.getTextContent();
			}
		}

		return null;
	}

	/**
	 * Gets the XML file that patching-tool will use to obtain information.
	 *
	 */
	private File _getPatchingInfoXMLFile() {
		return new File(_xmlPath);
	}

	/**
	 * Gets items from a XML file based on the tag name.
	 *
	 */
	private List<String> _getXmlArrayElement(Document doc, String name)
		throws Exception {

		NodeList nodes = doc.getElementsByTagName(name);

		Node firstItem = nodes.item(0);

		// The length test runs first, so firstItem, which is null for an empty list, is not
		// dereferenced. A missing tag or a blank first element returns null, not an empty list,
		// while a blank later element throws.
		if ((nodes.getLength() < 1) ||
			StringUtil.isNull(firstItem.getTextContent())) {

			return null;
		}

		List<String> values = new ArrayList<>();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node nextItem = nodes.item(i);

			String value = nextItem.getTextContent();

			if (StringUtil.isNull(value)) {
				throw new Exception(name + " is null or empty");
			}

			values.add(value);
		}

		return values;
	}

	/**
	 * Loads the XML into a Document using the DomParser.
	 *
	 */
	private Document _loadXML() {
		File xmlFile = _getPatchingInfoXMLFile();

		return _parser.getDocument(xmlFile);
	}

	private Document _document = null;
	private DomParser _parser;
	private String _xmlPath;

}
