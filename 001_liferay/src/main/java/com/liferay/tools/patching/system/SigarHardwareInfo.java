/*
 * Adds the CPU core count and the free and total physical memory and swap to the metadata map
 * built by the superclass. The values come from a native Sigar instance, or from nproc on Linux.
 * Memory figures are stored as human-readable strings produced by HardwareInfoUtil.
 */
package com.liferay.tools.patching.system;

import com.liferay.tools.patching.util.HardwareInfoUtil;
import com.liferay.tools.patching.util.OSUtil;
import com.liferay.tools.patching.util.StringUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.Swap;

/**
 * Uses Sigar to retrieve the hardware information.
 */
public class SigarHardwareInfo extends AbstractHardwareInfo {

	@Override
	public Map<String, String> getHardwareMetadata() {
		// A new Sigar is created on every call and closed in the finally block, so its native
		// resources are released even when a read fails.
		Sigar sigar = new Sigar();

		Map<String, String> metadata = super.getHardwareMetadata();

		// Entries are added in order, so a failure stops the later puts: if the core count fails,
		// no memory or swap keys are added.
		try {
			metadata.put("cpu.total.cores", String.valueOf(_getCPUCount(sigar)));

			Mem mem = sigar.getMem();

			metadata.put(
				"physical.memory.free",
				HardwareInfoUtil.formatBytesToHumanReadableForm(mem.getFree()));
			metadata.put(
				"physical.memory.total",
				HardwareInfoUtil.formatBytesToHumanReadableForm(mem.getTotal()));

			Swap swap = sigar.getSwap();

			metadata.put("swap.free", HardwareInfoUtil.formatBytesToHumanReadableForm(swap.getFree()));
			metadata.put("swap.total", HardwareInfoUtil.formatBytesToHumanReadableForm(swap.getTotal()));
		} catch (Throwable e) {
			_log.debug("Unable to read hardware info: " + e.getMessage());
		} finally {
			sigar.close();
		}

		return metadata;
	}

	private static int _getCPUCount(Sigar sigar) throws IOException, SigarException {

		// On Linux the count is the output of the nproc command, parsed with Integer.parseInt; a
		// parse failure propagates to the catch in getHardwareMetadata.
		if (OSUtil.isLinux()) {
			Runtime runtime = Runtime.getRuntime();

			Process process = runtime.exec("nproc");

			try {
				return Integer.parseInt(StringUtil.read(process.getInputStream()));
			}
			finally {
				// The child process is destroyed even when parsing throws, so it never outlives
				// this call.
				process.destroy();
			}
		}

		CpuInfo[] cpuInfos = sigar.getCpuInfoList();

		// On other systems the total core count is taken from the first CPU entry that Sigar
		// reports.
		return cpuInfos[0].getTotalCores();
	}

	private static Logger _log = Logger.getLogger(SigarHardwareInfo.class);

}
