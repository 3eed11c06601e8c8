/*
 * Holds dotted lowercase keys for host facts: total CPU cores, root file system and its total and
 * usable space, free and total physical memory and swap, and the hostname.
 */
package com.liferay.patching.tool.constants;

public class HardwareInfoConstants {

	public static final String CPU_TOTAL_CORES = "cpu.total.cores";

	public static final String FS_ROOT = "fs.root";

	public static final String FS_ROOT_TOTAL_SPACE = "fs.root.total.space";

	public static final String FS_ROOT_USABLE_SPACE = "fs.root.usable.space";

	public static final String PHYSICAL_MEMORY_FREE = "physical.memory.free";

	public static final String PHYSICAL_MEMORY_TOTAL = "physical.memory.total";

	public static final String SWAP_FREE = "swap.free";

	public static final String SWAP_TOTAL = "swap.total";

	public static final String HOSTNAME = "hostname";
}
