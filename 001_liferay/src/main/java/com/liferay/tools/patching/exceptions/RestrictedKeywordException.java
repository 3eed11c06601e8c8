/*
 * Checked exception that adds no fields or behaviour; each of its four constructors forwards the
 * message and cause to Exception.
 */
package com.liferay.tools.patching.exceptions;

/**
 * Raised when a restricted keyword is found.
 */
@SuppressWarnings("serial")
public class RestrictedKeywordException extends Exception {

    public RestrictedKeywordException() {
        super();
    }

    public RestrictedKeywordException(String message) {
        super(message);
    }

    public RestrictedKeywordException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestrictedKeywordException(Throwable cause) {
        super(cause);
    }

}
