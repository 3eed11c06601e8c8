/*
 * Reads fixpack_documentation.xml out of a patch archive through ZipUtil and SAX-parses it with
 * XMLHandler into a flat map from dotted element paths to trimmed text. I/O and SAX failures are
 * logged, then rethrown as XMLParserException with fixed messages.
 */
package com.liferay.patching.tool.util.xml;

import com.liferay.patching.tool.error.XMLParserException;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.patching.tool.util.ZipUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XMLParser {

	private static Logger _log = LogManager.getLogger(XMLParser.class);
	/**
	 * The ZipUtil service is fetched from ServiceRegistry when each parser is constructed.
	 */
	private ZipUtil _zipUtil = ServiceRegistry.getZipUtilService();
	
	/**
	 * Read content of fixpack_documentation.xml file and return a Map
	 * 
	 * @return Map fixpack_documentation.xml file using a SAX parser
	 * @throws XMLParserException 
	 */
	public Map<String,String> readDocumentationXML(String patchFilePath) throws XMLParserException {
		try {
			String xml = _zipUtil.getFileContentInZIP(patchFilePath, "fixpack_documentation.xml");
			InputSource inputXML = new InputSource(new StringReader(xml));
			
			XMLReader xr = XMLReaderFactory.createXMLReader();

			// Do not resolve external entities from the patch content
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// With both features off, the reader does not fetch external entities or parameter
			// entities the document references.
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			XMLHandler xmlHandler = new XMLHandler();

			xr.setContentHandler(xmlHandler);

			xr.parse(inputXML);
			// Repeated paths are comma-joined, so <a><b>x</b><b>y</b></a> yields a.b=x,y.
			return xmlHandler.getMap();
		} catch (IOException ioe) {
			_log.error(ioe);
			// Every IOException maps to this message.
			throw new XMLParserException("Unable to find documentation file in patch");
		} catch (SAXException saxe) {
			_log.error(saxe);
			throw new XMLParserException("Corrupted documentation file in patch");
		} 
	}
}
