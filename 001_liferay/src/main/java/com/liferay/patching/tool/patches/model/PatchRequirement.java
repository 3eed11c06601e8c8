/*
 * Parses one requirement string into a comparator, component and version, or into an issue for the
 * "fix for" form, and checks it against other patches. Each candidate patch goes through the
 * three-argument checkRequirements, which answers true, false or null. The two looping checks
 * return the first non-null answer, and when every candidate gives null they fall back to a
 * default that passes negative rules and fails positive ones.
 */
package com.liferay.patching.tool.patches.model;

import com.liferay.patching.tool.constants.PatchStatus;
import com.liferay.patching.tool.patches.Patch;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Patch requirement can be one of these:
 * - requires patch component-version (`=`)
 * - cannot be installed together with component-version (`!`)
 * - requires a patch newer than component-version (`>`)
 * - requires patch newer or equal to component-version (`>=`)
 * - cannot be installed with patches of the component at component-version
 *   or newer (`<`)
 * - cannot be installed with patches of the component newer than
 *   component-version (`<=`)
 * - requires particular patch that fixes given issue (`fix for`)
 */
public class PatchRequirement {
    public static final String FIX_FOR = "fix for";

    /**
     * Example: "core>=12" gives comparator ">=", component "core" and version 12; "!core-12" gives
     * "!"; "core-12" gives "=". Text the pattern cannot match throws IllegalArgumentException.
     */
    public PatchRequirement(String rawRequirement) {
        String rawPatchRequirement = rawRequirement.trim();

        if (rawPatchRequirement.startsWith(FIX_FOR)) {
            _comparator = FIX_FOR;
            // Skips the prefix and one separator character, so "fix for X" yields issue "X"; the
            // component and version fields stay unset.
            _issue =
                rawPatchRequirement.substring(FIX_FOR.length() + 1);

            return;
        }

        // find is used rather than matches, so anything after the version digits is ignored.
        Matcher m = _pattern.matcher(rawPatchRequirement);

        if (!m.find()) {
            throw new IllegalArgumentException();
        }

        String groupOne = m.group(1);
        String groupThree = m.group(3);

        // A leading "!" wins over whatever operator follows, and a bare hyphen means exact
        // equality.
        if (groupOne.equals("!")) {
            _comparator = "!";
        }
        else if (groupThree.equals("-")) {
            _comparator = "=";
        }
        else {
            _comparator = groupThree;
        }

        _component = m.group(2);
        _version = Integer.parseInt(m.group(4));
    }

    /**
     * Names of applied patches carry no fixed-issue list, so a "fix for" requirement never
     * succeeds here and ends with false.
     */
    public boolean checkApplyRequirement(String[] appliedPatches) {
        for (String p : appliedPatches) {
            PatchName patchName = new PatchName(p);

            Boolean currentPatchCheck = checkRequirements(
                patchName.getComponent(), patchName.getVersion(), null);

            if (currentPatchCheck != null) {
                return currentPatchCheck;
            }
        }

        // Reached when no patch decides: "!", "<" and "<=" pass with true, while "=", ">", ">="
        // and "fix for" fail because nothing satisfied them.
        return (_comparator.charAt(0) != '>') &&
               (_comparator.charAt(0) != '=') &&
               !_comparator.equals(FIX_FOR);
    }

    public boolean checkRequirements(
        Set<Patch> patches, Patch actual) {

        for (Patch patch : patches) {
            String patchId = patch.getId();

            // Only installable patches count, and the patch being checked is skipped by id so it
            // cannot satisfy or block its own requirement.
            if ((patch.getStatus() != PatchStatus.INSTALLABLE) ||
                patchId.equals(actual.getId())) {

                continue;
            }

            Boolean currentPatchCheck = checkRequirements(
                patch.getComponent(), patch.getVersion(),
                patch.getFixedIssues());

            if (currentPatchCheck != null) {
                return currentPatchCheck;
            }
        }

        return (_comparator.charAt(0) != '>') &&
               (_comparator.charAt(0) != '=') &&
               !_comparator.equals(FIX_FOR);
    }

    /**
     * Returns TRUE when this patch meets a positive rule, FALSE when it breaks a negative one, and
     * null when it has no bearing. For "fix for" the stored component is null, so the component
     * test is false and only a matching fixed issue can decide.
     */
    public Boolean checkRequirements(
        String component, int version, List<String> fixedIssues) {

        if (_comparator.equals(FIX_FOR) && (fixedIssues != null)) {
            for (String fixedIssue : fixedIssues) {
                if (fixedIssue.equals(_issue)) {
                    return true;
                }
            }
        }

        if (component.equals(_component)) {
            switch (_comparator) {
                case "=":
                    if (version == _version) {
                        return true;
                    }
                    break;
                case "!":
                    if (version == _version) {
                        return false;
                    }
                    break;
                case ">":
                    if (version > _version) {
                        return true;
                    }
                    break;
                case ">=":
                    if (version >= _version) {
                        return true;
                    }
                    break;
                // With version 5, "<" rejects component versions 5 and up, while "<=" below
                // rejects only 6 and up; lower versions give null.
                case "<":
                    if (version >= _version) {
                        return false;
                    }
                    break;
                case "<=":
                    if (version > _version) {
                        return false;
                    }
                    break;
            }
        }

        return null;
    }

    public String toString() {
        switch (_comparator) {
            case "!":
                return "cannot be installed together with " + _component + "-" +
                       _version;
            case "=":
                return "requires " + _component + "-" + _version;
            case ">":
                return "needs newer than version " + _version +
                       " from component " + _component;
            case ">=":
                return "needs at least version " + _version +
                       " from component " + _component;
            case "<":
                return "cannot be installed with " + _component +
                       " patches version " + _version + " or newer";
            case "<=":
                return "cannot be installed with " + _component +
                       " patches newer than version " + _version;
            case FIX_FOR:
                return "needs a patch which fixes " + _issue;
        }

        return "requirement is unkwnon";
    }

    /**
     * Groups: optional "!", component (any text without angle brackets), operator characters,
     * digits. For "core>=12" the component stops before ">", and for "core-12" backtracking leaves
     * "-" as the operator.
     */
    private static Pattern _pattern =
        Pattern.compile("(!?)([^<>]+)([<>=-]+)([0-9]+)");

    private String _comparator;
    private String _component;
    private String _issue;
    private int _version;

}
