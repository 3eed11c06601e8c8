/*
 * A Patch that reports an empty component, whatever patch.component held.
 */
package com.liferay.patching.tool.patches;

import java.util.Map;

public class Hotfix extends Patch {

	public Hotfix(Map<String, Object> data) {
		super(data);
	}

	@Override
	public String getComponent() {
		return "";
	}

}
