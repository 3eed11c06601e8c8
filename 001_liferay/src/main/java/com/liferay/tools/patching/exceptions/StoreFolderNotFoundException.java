/*
 * Checked exception with no state of its own; the message and cause go straight to Exception, and
 * getMessage and getCause return them.
 */
package com.liferay.tools.patching.exceptions;

/**
 * Thrown to indicate that the specified store is not found.
 */
@SuppressWarnings("serial")
public class StoreFolderNotFoundException extends Exception {

    public StoreFolderNotFoundException() {
        super();
    }

    public StoreFolderNotFoundException(String message) {
        super(message);
    }

    public StoreFolderNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public StoreFolderNotFoundException(Throwable cause) {
        super(cause);
    }

}
