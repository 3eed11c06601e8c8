/*
 * Subtype of PatchFormatException; Patcher.doPatch catches it before its generic handler and tells
 * the user to download the needed patches.
 */
package com.liferay.tools.patching;

public class RequirementsException extends PatchFormatException {
    public RequirementsException() {
        super();
    }

    public RequirementsException(String message) {
        super(message);
    }

    public RequirementsException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequirementsException(Throwable cause) {
        super(cause);
    }
}
