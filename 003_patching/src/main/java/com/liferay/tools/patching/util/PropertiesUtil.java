package com.liferay.tools.patching.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Properties helpers.
 */
public class PropertiesUtil {

	/**
	 * Splits a comma separated value into trimmed, non-empty parts. A missing key gives an empty
	 * array, never null.
	 */
	public static String[] getArrayProperty(Properties properties, String key) {
		List<String> values = new ArrayList<String>();

		String value = properties.getProperty(key);

		if (value != null) {
			for (String part : value.split(",")) {
				if (part.trim().length() > 0) {
					values.add(part.trim());
				}
			}
		}

		return values.toArray(new String[values.size()]);
	}

}
