package com.liferay.patching.tool.util.xml;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * Resolves every external entity, such as a DTD, to an empty document, so parsing never goes to
 * the network.
 */
public class EntityResolver implements org.xml.sax.EntityResolver {

	public static EntityResolver getInstance() {
		return _instance;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	private static final EntityResolver _instance = new EntityResolver();

}
