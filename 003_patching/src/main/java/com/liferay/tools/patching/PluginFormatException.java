/*
 * Subtype of PatchFormatException with the four usual message and cause constructors, so a handler
 * catching PatchFormatException catches it as well.
 */
package com.liferay.tools.patching;

public class PluginFormatException extends PatchFormatException {

    public PluginFormatException() {
        super();
    }

    public PluginFormatException(String message) {
        super(message);
    }

    public PluginFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginFormatException(Throwable cause) {
        super(cause);
    }
}
