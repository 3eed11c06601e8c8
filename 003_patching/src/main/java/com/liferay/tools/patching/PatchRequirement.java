/*
 * Parses one requirement string into a comparator with a component and a version, or into an issue
 * for 'fix for', and checks it against a set of patches or fix packs. checkRequirements and
 * isSatisfied apply the same rules. Only entries in the installable state other than the one being
 * checked count, and the first entry that decides returns. When no entry decides, '>', '>=', '='
 * and 'fix for' requirements fail, while '!', '<' and '<=' pass.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatchRequirement {

	public static final String FIX_FOR = "fix for";

	public PatchRequirement(String requirement) {
		requirement = requirement.trim();

		if (requirement.startsWith(FIX_FOR)) {
			_comparator = FIX_FOR;
			// The issue is whatever follows 'fix for' and one more character, e.g. 'fix for X'
			// gives 'X'.
			_issue = requirement.substring(FIX_FOR.length() + 1);
		}
		else {
			// The pattern takes an optional '!', a component, an operator run and a version, e.g.
			// 'portal>=3' gives component portal, operator '>=' and version 3; find allows extra
			// text around the match.
			Matcher matcher = _pattern.matcher(requirement);

			if (!matcher.find()) {
				throw new IllegalArgumentException();
			}

			// '!' overrides the operator, e.g. '!portal-5' gives comparator '!' with version 5,
			// and a plain '-' means equality.
			if (matcher.group(1).equals("!")) {
				_comparator = "!";
			}
			else if (matcher.group(3).equals("-")) {
				_comparator = "=";
			}
			else {
				_comparator = matcher.group(3);
			}

			_component = matcher.group(2);
			_version = Integer.parseInt(matcher.group(4));
		}
	}

	public boolean checkRequirements(Patch[] patches, Patch actual) {
		for (Patch patch : patches) {
			if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
				continue;
			}

			// Skipping the patch being checked by manifest id keeps it from satisfying or blocking
			// itself.
			if (patch.getManifestId().equals(actual.getManifestId())) {
				continue;
			}

			if (_comparator.equals(FIX_FOR) && (patch.getFixedIssues() != null)) {
				for (String fixedIssue : patch.getFixedIssues()) {
					if (fixedIssue.equals(_issue)) {
						return true;
					}
				}
			}

			if (!patch.getComponent().equals(_component)) {
				continue;
			}

			if (_comparator.equals("=")) {
				if (patch.getVersion() == _version) {
					return true;
				}
			}
			else if (_comparator.equals("!")) {
				if (patch.getVersion() == _version) {
					return false;
				}
			}
			else if (_comparator.equals(">")) {
				if (patch.getVersion() > _version) {
					return true;
				}
			}
			else if (_comparator.equals(">=")) {
				if (patch.getVersion() >= _version) {
					return true;
				}
			}
			else if (_comparator.equals("<")) {
				// Any same-component patch at or above the version blocks, e.g. '<5' fails when an
				// installable version 5 patch exists.
				if (patch.getVersion() >= _version) {
					return false;
				}
			}
			else if (_comparator.equals("<=")) {
				if (patch.getVersion() > _version) {
					return false;
				}
			}
		}

		// No entry decided, so positive requirements fail and exclusions pass.
		if ((_comparator.charAt(0) == '>') ||
			(_comparator.charAt(0) == '=') ||
			_comparator.equals(FIX_FOR)) {

			return false;
		}

		return true;
	}

	/**
	 * The same rules as checkRequirements, for the fix packs of 002's commands.
	 */
	public boolean isSatisfied(FixPack[] fixPacks, FixPack actual) {
		for (FixPack fixPack : fixPacks) {
			if ((fixPack.getStatus() != PatcherConstants.STATE_INSTALLABLE) ||
				fixPack.getId().equals(actual.getId())) {

				continue;
			}

			if (_comparator.equals(FIX_FOR) &&
				(fixPack.getFixedIssues() != null) &&
				Arrays.asList(fixPack.getFixedIssues()).contains(_issue)) {

				return true;
			}

			if (!fixPack.getComponent().equals(_component)) {
				continue;
			}

			int version = fixPack.getVersion();

			// Blocking tests come before satisfying ones; each comparator appears in only one of
			// the two groups, so the result matches checkRequirements.
			if ((_comparator.equals("!") && (version == _version)) ||
				(_comparator.equals("<") && (version >= _version)) ||
				(_comparator.equals("<=") && (version > _version))) {

				return false;
			}

			if ((_comparator.equals("=") && (version == _version)) ||
				(_comparator.equals(">") && (version > _version)) ||
				(_comparator.equals(">=") && (version >= _version))) {

				return true;
			}
		}

		return !((_comparator.charAt(0) == '>') ||
			(_comparator.charAt(0) == '=') || _comparator.equals(FIX_FOR));
	}

	@Override
	public String toString() {
		if (_comparator.equals("!")) {
			return "cannot be installed together with " + _component +
				"-" + _version;
		}
		else if (_comparator.equals("=")) {
			return "requires " + _component + "-" + _version;
		}
		else if (_comparator.equals(">")) {
			return "needs newer than version " + _version +
				" from component " + _component;
		}
		else if (_comparator.equals(">=")) {
			return "needs at least version " + _version +
				" from component " + _component;
		}
		else if (_comparator.equals("<")) {
			return "cannot be installed with " + _component +
				" patches version " + _version + " or newer";
		}
		else if (_comparator.equals("<=")) {
			return "cannot be installed with " + _component +
				" patches newer than version " + _version;
		}
		else if (_comparator.equals(FIX_FOR)) {
			return "needs a patch which fixes " + _issue;
		}
		else {
			return "requirement is unkwnon";
		}
	}

	private static Pattern _pattern = Pattern.compile(
		"(!?)([^<>]+)([<>=-]+)([0-9]+)");

	private String _comparator;
	private String _component;
	private String _issue;
	private int _version;
}
