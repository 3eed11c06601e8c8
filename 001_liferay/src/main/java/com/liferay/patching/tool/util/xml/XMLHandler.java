package com.liferay.patching.tool.util.xml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is responsible to process the XML file and 
 * to convert it into Map
 *
 */
public class XMLHandler extends DefaultHandler {
	private String _key = "";
	private Map<String, String> _map = new HashMap<>();
	private String _value;

	/**
	 * Extracts the characters from the xml tags and create the value object
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		String value = String.valueOf(ch);
		value = value.substring(start, (start + length));

		_value = (_value == null) ? value : _value + value;
	}

	/**
	 * Finishing processing tags in XML file
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			{

		if (_value != null) {
			_value = _value.trim();
		}

		// A repeated path joins its values with commas; for example, two <a><b> elements holding
		// "x" and "y" give "x,y".
		if (_map.containsKey(_key) && _value != null) {
			String existValue = _map.get(_key);
			_value = existValue + "," + _value;
		}
		if (_value != null) {
			_map.put(_key, _value);
		}
		if (_key.contains(".")) {
			// Removes ".localName" from the end of the key; for example, "a.b" becomes "a". The
			// root key alone is never removed.
			_key = _key.substring(0, _key.length() - (localName.length() + 1));
		}
		_value = null;
	}

	public Map<String, String> getMap() {
		return _map;
	}

	/**
	 * Creating key object
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) {
		// Keys are dotted paths of local names from the root; for example, <a><b> gives "a.b".
		_key = _key + ((_key.isEmpty()) ? localName : "." + localName);
		_value = null;
	}
}
