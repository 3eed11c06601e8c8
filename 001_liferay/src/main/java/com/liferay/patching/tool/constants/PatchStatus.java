/*
 * Lists the states a patch can have and maps each to a short display symbol through a switch in
 * getStateShortName.
 */
package com.liferay.patching.tool.constants;

public enum PatchStatus {

    ALREADY_INSTALLED,
    DISCARDED,
    FILTERED,
    INSTALLABLE,
    MISSING_PLUGIN,
    MISSING_REQUIREMENTS,
    MISSING_TUNNEL_WEB,
    OUTDATED,
    OVERRIDDEN,
    WRONG_VERSION;

    public static String getStateShortName(PatchStatus state) {
        // Stays ? only through the default branch, which no current constant reaches because every
        // value has its own case.
        String shortName = "?";

        // Switching on a null state throws NullPointerException before any case is tried.
        switch (state) {
        case INSTALLABLE:
            shortName = "I";
            break;

        case DISCARDED:
            shortName = "D";
            break;

        case FILTERED:
            shortName = "x";
            break;

        // Shares x with FILTERED, so the symbol alone cannot tell these two states apart.
        case MISSING_REQUIREMENTS:
            shortName = "x";
            break;

        case MISSING_TUNNEL_WEB:
            shortName = "t";
            break;

        case MISSING_PLUGIN:
            shortName = "p";
            break;

        case OVERRIDDEN:
            shortName = "o";
            break;

        // The only two-character symbol; all other states map to one character.
        case ALREADY_INSTALLED:
            shortName = "AI";
            break;

        case WRONG_VERSION:
            shortName = "!";
            break;

        case OUTDATED:
            shortName = "-";
            break;

        default:
            break;
        }

        return shortName;
    }
}
