package com.liferay.tools.patching;

/**
 * A fix pack that holds only a list of fixed issues, e.g. those of the installed service pack.
 */
public class FixListPatch extends FixPack {

	public FixListPatch(String fixedIssues) {
		setFixedIssues(fixedIssues);
	}

}
