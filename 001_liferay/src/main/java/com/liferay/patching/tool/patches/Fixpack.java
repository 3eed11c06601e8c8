/*
 * A Patch whose component is the patch.component value that Patch reads.
 */
package com.liferay.patching.tool.patches;

import java.util.Map;

public class Fixpack extends Patch {

	public Fixpack(Map<String, Object> data) {
		super(data);
	}

	@Override
	public String getComponent() {
		return component;
	}

}
