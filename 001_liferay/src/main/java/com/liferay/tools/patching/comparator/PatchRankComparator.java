/*
 * Orders patches by passing their rank values to one VersionComparator, held in a static field and
 * shared by all instances.
 */
package com.liferay.tools.patching.comparator;

import com.liferay.tools.patching.Patch;

import java.util.Comparator;

public class PatchRankComparator implements Comparator<Patch> {

	public int compare(Patch o1, Patch o2) {
		return  _versionComparator.compare(o1.getRank(), o2.getRank());
	}
	
	private static VersionComparator _versionComparator = new VersionComparator();

}
