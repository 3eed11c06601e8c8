/*
 * Formats byte counts as text and picks the hardware-info implementation for the current OS and
 * JVM.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.system.DefaultHardwareInfo;
import com.liferay.tools.patching.system.HardwareInfo;
import com.liferay.tools.patching.system.SigarHardwareInfo;

import java.util.Locale;

/**
 * Provides utility methods to know the hardware information where the Patching Tool is executed.
 */
public class HardwareInfoUtil {

	/**
	 * Divides by 1024 until the value is below 1024. For example, 1536 becomes 1.5 in KB, giving
	 * "1.5 KB (1536 bytes)".
	 */
	public static String formatBytesToHumanReadableForm(long bytes) {
		String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

		double fraction = bytes;

		for (String unit : units) {
			// EB is the last unit, so the loop returns there however large the input is.
			if (fraction < 1024 || unit.equals("EB")) {
				return String.format(Locale.US, "%.1f %s (%d bytes)", fraction, unit, bytes);
			}

			fraction = fraction / 1024;
		}

		return null;
	}

	public static HardwareInfo getHardwareInfo() {
		// Windows on JDK 11 gets DefaultHardwareInfo; every other combination gets the Sigar-based
		// implementation.
		if (OSUtil.isWindows() && SysUtil.isJDK11()) {
			return new DefaultHardwareInfo();
		}

		return new SigarHardwareInfo();
	}

}
