package com.liferay.patching.tool.util.xml;

import com.liferay.patching.tool.error.XMLParserException;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomParser {

	/**
	 * Returns the trimmed text of the first direct child whose node name equals nodeName, or null
	 * if none matches. Deeper descendants are not searched.
	 */
	public static String getChildElementData(Node parent, String nodeName) {
		if (!parent.hasChildNodes()) {
			return null;
		}
		NodeList nodeList = parent.getChildNodes();
		if (nodeList.getLength() == 0) {
			return null;
		}
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			String name = node.getNodeName();
			if (name.equals(nodeName)) {
				String text = node.getTextContent();
				if (text == null) {
					return null;
				}
				return text.trim();
			}
		}
		return null;
	}
	
	public String getAttribute(Node node, String key) {
		return getAttribute(node, key, null);
	}
	
	/**
	 * Non-element nodes have no attribute map in DOM, so they return defaultValue, the same as a
	 * missing attribute.
	 */
	public String getAttribute(Node node, String key, String defaultValue) {
		NamedNodeMap map = node.getAttributes();
		if (map == null) {
			return defaultValue;
		}
		Node item = map.getNamedItem( key);
		if (item == null) {
			return defaultValue;
		}
		String text = item.getTextContent();
		if (text == null) {
			return defaultValue;
		}
		return text.trim();
	}
	
	/**
	 * Builds an XML Document of the XML file and returns it to the caller
	 * 
	 * @param xmlFile - Xml File to be parsed
	 * @return org.w3c.dom.Document
	 */
	public Document getDocument (File xmlFile) {
		// Get a DocumentBuilderFactory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// Namespace awareness is off, so names given to the lookups above must include any prefix
		// exactly as written.
		dbf.setNamespaceAware(false);
		try {
			try (FileInputStream fis = new FileInputStream(xmlFile)) {
				// Get a DocumentBuilder
				DocumentBuilder db = dbf.newDocumentBuilder();
				// set the resolver to process the dtd
				db.setEntityResolver(EntityResolver.getInstance());
				// Generate an XML Document
				return db.parse(fis);
			} // Auto close the io stream
		} catch (Exception e) {
			// Every I/O or parse failure becomes an XMLParserException that keeps only the cause's
			// message.
			throw new XMLParserException(e.getMessage());
		}
	}
}
