package com.liferay.tools.patching.util;

/**
 * Enum lookups by name.
 */
public class EnumUtil {

	/**
	 * Returns the constant whose name matches the string in any case, or null if none does.
	 */
	public static <T extends Enum<T>> T getEnumFromString(
		Class<T> enumClass, String name) {

		if (name == null) {
			return null;
		}

		for (T constant : enumClass.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}

		return null;
	}

}
