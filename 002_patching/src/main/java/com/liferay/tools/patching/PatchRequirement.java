/*
 * Parses one requirement string from a patch descriptor into a kind plus a component name and
 * version, or a fix name, and decides whether a set of installed fix packs meets it. The
 * constructor sets the kind once; isSatisfied and toString then branch on it. Kinds =, >, >= and
 * fix for need a matching pack, while !, < and <= only forbid a conflicting one.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a raw patch requirement from the patch descriptor xml.
 */
public final class PatchRequirement {

	/**
	 * Groups are optional negation, component name (no < or >), operator characters and digits;
	 * for "portal>=5" they are "", "portal", ">=", "5".
	 */
	private static Pattern requirementPattern =
		Pattern.compile("(!?)([^<>]+)([<>=-]+)([0-9]+)");

	private String type;
	private String componentName;
	private String fixName;
	private int requiredVersion;

	/**
	 * Computes an instance from the given raw definition.
	 *
	 * @param definition
	 *            {@link String} raw patch requirement
	 * @throws IllegalArgumentException
	 *             invalid or unsupported patch requirement
	 */
	public PatchRequirement(String definition) {
		String definitionTrim = definition.trim();

		if (definitionTrim.startsWith("fix for")) {
			type = "fix for";
			// Skips the prefix and the one character after it, so "fix for ABC" yields fixName
			// "ABC"; component and version stay unset.
			fixName = definitionTrim.substring("fix for".length() + 1);

			return;
		}

		Matcher matcher = requirementPattern.matcher(definitionTrim);

		if (!matcher.find()) {
			throw new IllegalArgumentException();
		}

		if (matcher.group(1).equals("!")) {
			type = "!";
		}
		else if (matcher.group(3).equals("-")) {
			type = "=";
		}
		else {
			type = matcher.group(3);
		}

		componentName = matcher.group(2);
		requiredVersion = Integer.parseInt(matcher.group(4));
	}

	/**
	 * Is this requirement satisfied by the given set of installed fix packs.
	 *
	 * @param installed
	 *            {@link FixPack[]} installed fix packs
	 * @param checked
	 *            {@link FixPack} fix pack to check
	 * @return true if this requirement is satisfied
	 */
	public final boolean isSatisfied(
		FixPack[] installed, FixPack checked) {

		for (FixPack fixPack : installed) {
			// Only packs marked installable count, and the pack being checked never satisfies or
			// blocks itself.
			if (fixPack.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
				continue;
			}

			if (fixPack.getId().equals(checked.getId())) {
				continue;
			}

			if (type.equals("fix for") &&
				(fixPack.getFixedIssues() != null)) {

				for (String fixed : fixPack.getFixedIssues()) {
					if (fixed.equals(fixName)) {
						return true;
					}
				}
			}

			if (fixPack.getComponent().equals(componentName)) {
				if (type.equals("=")) {
					if (fixPack.getVersion() == requiredVersion) {
						return true;
					}
				}
				else if (type.equals("!")) {
					if (fixPack.getVersion() == requiredVersion) {
						return false;
					}
				}
				else if (type.equals(">")) {
					if (fixPack.getVersion() > requiredVersion) {
						return true;
					}
				}
				else if (type.equals(">=")) {
					if (fixPack.getVersion() >= requiredVersion) {
						return true;
					}
				}
				else if (type.equals("<")) {
					if (fixPack.getVersion() >= requiredVersion) {
						return false;
					}
				}
				else if (type.equals("<=")) {
					if (fixPack.getVersion() > requiredVersion) {
						return false;
					}
				}
			}
		}

		// No pack settled the answer, so a requirement that needs a match fails while a forbidding
		// one holds; for "<3" with only version 2 installed the loop never returns and this yields
		// true.
		if ((type.charAt(0) == '>') || (type.charAt(0) == '=') ||
			type.equals("fix for")) {

			return false;
		}

		return true;
	}

	@Override
	public final String toString() {
		if (type.equals("!")) {
			return "cannot be installed together with " + componentName + "-" +
				requiredVersion;
		}

		if (type.equals("=")) {
			return "requires " + componentName + "-" + requiredVersion;
		}
		else if (type.equals(">")) {
			return "needs newer than version " + requiredVersion +
				" from component " + componentName;
		}
		else if (type.equals(">=")) {
			return "needs at least version " + requiredVersion +
				" from component " + componentName;
		}
		else if (type.equals("<")) {
			return "cannot be installed with " + componentName +
				" patches version " + requiredVersion + " or newer";
		}
		else if (type.equals("<=")) {
			return "cannot be installed with " + componentName +
				" patches newer than version " + requiredVersion;
		}
		else if (type.equals("fix for")) {
			return "needs a patch which fixes " + fixName;
		}

		return "requirement is unkwnon";
	}

}
