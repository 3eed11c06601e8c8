package com.liferay.patching.tool.error.patching;

@SuppressWarnings("serial")
public class InstallException extends RuntimeException {

	public InstallException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Thrown after a failed install was undone from the temporary backup.
	 */
	public static class InstallExceptionWithTempBackup extends RuntimeException {

		public InstallExceptionWithTempBackup() {
			super(
				"Installing patches failed; the bundle was restored from the " +
					"temporary backup");
		}

	}

}
