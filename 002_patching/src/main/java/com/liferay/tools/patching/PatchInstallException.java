package com.liferay.tools.patching;

/**
 * Raised when a fix pack fails its signature or checksum verification.
 */
public class PatchInstallException extends PatchException {

	public PatchInstallException(String message) {
		super(message);
	}

	public PatchInstallException(Throwable cause) {
		super(cause);
	}

}
