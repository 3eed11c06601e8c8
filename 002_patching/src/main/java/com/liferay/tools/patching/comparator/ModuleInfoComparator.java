/*
 * Orders module entries by name and, only when names are equal, by the version's own compareTo, so
 * entries with the same name group together in version order.
 */
package com.liferay.tools.patching.comparator;

import com.liferay.tools.patching.engine.ModuleInfo;

import java.util.Comparator;

public final class ModuleInfoComparator implements Comparator<ModuleInfo>
{
	@Override
	public final int compare(ModuleInfo first, ModuleInfo second)
	{
		int nameComparison;
		if ((nameComparison = first.getName().compareTo(second.getName())) == 0) {
			return first.getVersion().compareTo(second.getVersion());
		}
		return nameComparison;
	}
}
