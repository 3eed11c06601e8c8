/*
 * Orders fix packs by their rank strings using VersionComparator's dotted numeric comparison, so
 * rank 1.10 sorts after 1.9.
 */
package com.liferay.tools.patching.comparator;

import com.liferay.tools.patching.FixPack;

import java.util.Comparator;

public final class PatchVersionComparator implements Comparator<FixPack> {
	@Override
	public final int compare(FixPack patch1, FixPack patch2)
	{
		return VersionComparator.compareVersions(patch1.getRank(), patch2.getRank());
	}
}
