package com.liferay.tools.patching;

/**
 * A patch that exists only as a list of fixed issues, with no file behind it.
 */
public class FakePatch extends Patch {

	public FakePatch(String fixedIssues) {
		super();

		setFixedIssues(fixedIssues);
	}

}
