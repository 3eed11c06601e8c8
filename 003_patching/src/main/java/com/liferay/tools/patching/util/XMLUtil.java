package com.liferay.tools.patching.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the patch, plugin and info XML files.
 */
public class XMLUtil {

	/**
	 * Returns the trimmed value of the attribute, or null if the node has no such attribute.
	 */
	public static String getAttribute(Node node, String name) {
		NamedNodeMap attributes = node.getAttributes();

		if (attributes == null) {
			return null;
		}

		Node attribute = attributes.getNamedItem(name);

		if (attribute == null) {
			return null;
		}

		return attribute.getNodeValue().trim();
	}

	/**
	 * Returns the trimmed text of the first direct child with the given name, or null if none.
	 */
	public static String getChildElementData(Node node, String name) {
		NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);

			if (name.equals(child.getNodeName())) {
				return child.getTextContent().trim();
			}
		}

		return null;
	}

	/**
	 * Parses the stream and closes it. External DTDs are not loaded.
	 */
	public static Document getDocument(InputStream inputStream)
		throws Exception {

		try {
			DocumentBuilderFactory documentBuilderFactory =
				DocumentBuilderFactory.newInstance();

			documentBuilderFactory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);

			DocumentBuilder documentBuilder =
				documentBuilderFactory.newDocumentBuilder();

			return documentBuilder.parse(inputStream);
		}
		finally {
			inputStream.close();
		}
	}

	/**
	 * Returns the trimmed text of the first element with the given tag, or null if none.
	 */
	public static String getTextContent(Document document, String tagName) {
		NodeList nodes = document.getElementsByTagName(tagName);

		if (nodes.getLength() == 0) {
			return null;
		}

		return nodes.item(0).getTextContent().trim();
	}

}
