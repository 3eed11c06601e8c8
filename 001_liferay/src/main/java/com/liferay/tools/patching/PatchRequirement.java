/*
 * Parses one textual requirement and tests it against the installable patches other than the one
 * being checked. Text starting with "fix for" names an issue. Any other text gives a component, a
 * comparator and a version, with a leading ! forbidding that version.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>This class represents a requirement that a patch places on the other
 * installed patches.</p>
 */
public class PatchRequirement {

	/**
	 * For example, portal-5 and portal=5 both give comparator =, component portal and version 5,
	 * while !portal-5 gives !. Text after "fix for", minus one separating character, becomes the
	 * issue.
	 */
	public PatchRequirement(String requirement) {
		requirement = requirement.trim();

		if (requirement.startsWith("fix for")) {
			_comparator = FIX_FOR;
			_issue = requirement.substring(FIX_FOR.length() + 1);

			return;
		}

		// find accepts the first match anywhere in the text. No match throws
		// IllegalArgumentException.
		Matcher m = _pattern.matcher(requirement);
		if (!m.find()) {
			throw new IllegalArgumentException();
		}

		if (m.group(1).equals("!")) {
			_comparator = "!";
		}
		else if (m.group(3).equals("-")) {
			_comparator = "=";
		}
		else {
			_comparator = m.group(3);
		}

		_component = m.group(2);
		_version = Integer.valueOf(m.group(4));
	}

	/**
	 * The positive comparators =, >, >= and fix for succeed on the first patch that meets them and
	 * fail if none does. The excluding comparators !, < and <= fail on the first patch that
	 * violates them and succeed otherwise. So portal>=4 with portal patches at versions 2 and 5 is
	 * met by 5.
	 */
	public boolean checkRequirements(Patch[] patches, Patch actual) {
		for (Patch patch : patches) {
			// A patch never satisfies or violates its own requirement, because patches with the
			// same manifest id are skipped.
			if ((patch.getStatus() == PatcherConstants.STATE_INSTALLABLE)
					&& !patch.getManifestId().equals(actual.getManifestId())) {

				if (_comparator.equals(FIX_FOR) && (patch.getFixedIssues() != null)) {
					for (String fixedIssue : patch.getFixedIssues()) {
						if (fixedIssue.equals(_issue)) {
							return true;
						}
					}
				}

				if (patch.getComponent().equals(_component)) {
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
			}
		}

		if ((_comparator.charAt(0) == '>')
				|| (_comparator.charAt(0) == '=')
				|| _comparator.equals(FIX_FOR)) {

			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		if (_comparator.equals("!")) {
			return "cannot be installed together with " + _component + "-" + _version;
		}
		else if (_comparator.equals("=")) {
			return "requires " + _component + "-" + _version;
		}
		else if (_comparator.equals(">")) {
			return "needs newer than version " + _version + " from component " + _component;
		}
		else if (_comparator.equals(">=")) {
			return "needs at least version " + _version + " from component " + _component;
		}
		else if (_comparator.equals("<")) {
			return "cannot be installed with " + _component + " patches version " + _version + " or newer";
		}
		else if (_comparator.equals("<=")) {
			return "cannot be installed with " + _component + " patches newer than version " + _version;
		}
		else if (_comparator.equals(FIX_FOR)) {
			return "needs a patch which fixes " + _issue;
		}

		return "requirement is unkwnon";
	}

	public static final String FIX_FOR = "fix for";

	private static Pattern _pattern =
		Pattern.compile("(!?)([^<>]+)([<>=-]+)([0-9]+)");

	private String _comparator;
	private String _component;
	private String _issue;
	private int _version;

}
