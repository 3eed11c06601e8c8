/*
 * Orders patches by rank: each comparison passes the two patches' rank values to a single
 * VersionComparator kept for the comparator's whole lifetime.
 */
package com.liferay.patching.tool.comparator;

import com.liferay.patching.tool.patches.Patch;
import com.liferay.tools.patching.comparator.VersionComparator;

import java.util.Comparator;

public class PatchRankComparator implements Comparator<Patch> {

    @Override
    public int compare(Patch patch1, Patch patch2) {
        return _versionComparator.compare(patch1.getRank(), patch2.getRank());
    }

    private VersionComparator _versionComparator = new VersionComparator();
}
