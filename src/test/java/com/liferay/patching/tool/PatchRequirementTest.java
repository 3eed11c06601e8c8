package com.liferay.patching.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.liferay.patching.tool.patches.model.PatchRequirement;

import org.junit.jupiter.api.Test;

/**
 * A requirement on a component's version is met only by the versions that its
 * operator accepts; other versions of the component have no bearing on it.
 */
public class PatchRequirementTest {

	@Test
	public void testOperatorsJudgeTheVersion() {
		assertEquals(
			true, new PatchRequirement("portal-12").checkRequirements(
				"portal", 12, null));
		assertNull(
			new PatchRequirement("portal-12").checkRequirements(
				"portal", 5, null));
		assertNull(
			new PatchRequirement("portal>12").checkRequirements(
				"portal", 12, null));
		assertNull(
			new PatchRequirement("portal>=12").checkRequirements(
				"portal", 11, null));
		assertEquals(
			false, new PatchRequirement("portal<12").checkRequirements(
				"portal", 12, null));
		assertNull(
			new PatchRequirement("portal<12").checkRequirements(
				"portal", 11, null));
		assertEquals(
			false, new PatchRequirement("portal<=12").checkRequirements(
				"portal", 13, null));
	}

}
