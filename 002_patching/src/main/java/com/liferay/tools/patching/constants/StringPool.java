/*
 * Holds the platform line separator, read once from the line.separator system property.
 */
package com.liferay.tools.patching.constants;

public final class StringPool
{
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
