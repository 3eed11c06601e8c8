/*
 * Gathers host facts for reporting: a host name, the processor count, and the total and usable
 * space of the first file-system root, with byte counts turned into text by
 * _formatBytesToHumanReadableForm.
 */
package com.liferay.patching.tool.system;

import com.liferay.tools.patching.util.StringUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HardwareInfo {

	public int getCPUCount() {
		Runtime runtime = Runtime.getRuntime();

		return runtime.availableProcessors();
	}

	public Map<String, String> getHardwareMetadata() {
		Map<String, String> hardwareMetadata = new HashMap<>();

		// getHostName may find no name, so this key can hold a null value.
		hardwareMetadata.put("hostname", getHostName());

		File[] roots = File.listRoots();

		// With no roots only the host name is stored; otherwise only the first root is described.
		if (roots.length > 0) {
			hardwareMetadata.put(
				"cpu.total.cores", String.valueOf(getCPUCount()));
			hardwareMetadata.put("fs.root", roots[0].getAbsolutePath());
			hardwareMetadata.put(
				"fs.root.total.space",
				_formatBytesToHumanReadableForm(roots[0].getTotalSpace()));
			hardwareMetadata.put(
				"fs.root.usable.space",
				_formatBytesToHumanReadableForm(roots[0].getUsableSpace()));
		}

		return hardwareMetadata;
	}

	public String getHostName() {
		// These are JVM system properties, tried in order before the local-address lookup; if that
		// lookup fails too, the failure is only logged at debug level.
		String computerName = System.getProperty("env.COMPUTERNAME");

		if (StringUtil.isNull(computerName)) {
			computerName = System.getProperty("env.HOST");
		}

		if (StringUtil.isNull(computerName)) {
			computerName = System.getProperty("env.HOSTNAME");
		}

		if (StringUtil.isNull(computerName)) {
			try {
				InetAddress inetAddress = InetAddress.getLocalHost();

				computerName = inetAddress.getHostName();
			}
			catch (UnknownHostException uhe) {
				_log.debug(uhe, uhe);
				_log.debug("Unknown host");
			}
		}

		return computerName;
	}

	private String _formatBytesToHumanReadableForm(long bytes) {
		String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

		double fraction = bytes;

		for (String unit : units) {
			// EB ends the loop since a long stays below 8 EB. Example: 5368709120 bytes is divided
			// three times down to 5, giving "5.0 GB (5368709120 bytes)".
			if ((fraction < 1024) || unit.equals("EB")) {
				return String.format(
					Locale.US, "%.1f %s (%d bytes)", fraction, unit, bytes);
			}

			fraction /= 1024.0;
		}

		return null;
	}

	private static Logger _log = LogManager.getLogger(HardwareInfo.class);

}
