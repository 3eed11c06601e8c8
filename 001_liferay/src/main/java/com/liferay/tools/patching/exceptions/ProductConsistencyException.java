package com.liferay.tools.patching.exceptions;

/**
 * Thrown when a check on the consistency of the local product fails.
 */
@SuppressWarnings("serial")
public class ProductConsistencyException extends Exception {

    /**
     * SeparationUtil.validateSeparation throws this with a user-facing message on how to supply
     * the patching data.
     */
    public ProductConsistencyException() {
        super();
    }

    public ProductConsistencyException(String message) {
        super(message);
    }

    public ProductConsistencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProductConsistencyException(Throwable cause) {
        super(cause);
    }

}
