/*
 * Renders Properties as name=value lines and writes them to a file.
 */
package com.liferay.patching.tool.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertiesUtil {

	public static String prettyProps(Properties props) {
		StringBundler sb = new StringBundler();

		// stringPropertyNames also includes default properties, and its set gives no fixed line
		// order.
		for (String propName : props.stringPropertyNames()) {
			sb.append(propName);
			sb.append("=");
			sb.append(props.getProperty(propName));
			sb.append("\n");
		}

		return sb.toString();
	}

	public static void store(Properties props, String file)
		throws IOException {

		FileOutputStream fos = new FileOutputStream(file);

		try {
			props.store(fos, null);
		}
		finally {
			// The stream is closed even when store fails.
			fos.close();
		}
	}

}
