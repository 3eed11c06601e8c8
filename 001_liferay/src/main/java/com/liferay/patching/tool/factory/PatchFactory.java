/*
 * Builds a Hotfix or a Fixpack from an environment map, choosing by its "patch.type" entry.
 */
package com.liferay.patching.tool.factory;

import com.liferay.patching.tool.error.patches.PatchCreationException;
import com.liferay.patching.tool.patches.Fixpack;
import com.liferay.patching.tool.patches.Hotfix;
import com.liferay.patching.tool.patches.Patch;

import java.util.Map;

public class PatchFactory {

	public Patch createPatch(final Map<String, Object> envMap) {
		// A non-String value fails with ClassCastException, and a missing entry gives null, which
		// makes the switch throw NullPointerException.
		final String patchType = (String) envMap.get("patch.type");

		switch (patchType) {
		case "hotfix":
			return new Hotfix(envMap);
		case "fixpack":
			return new Fixpack(envMap);
		default:
			// The message is only the unmatched type text.
			throw new PatchCreationException(patchType);
		}
	}

}
