package com.liferay.patching.tool.error.patching;

@SuppressWarnings("serial")
public class RevertException extends RuntimeException {

	public RevertException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Thrown after a failed revert was undone from the temporary backup.
	 */
	public static class RevertExceptionWithTempBackup extends RuntimeException {

		public RevertExceptionWithTempBackup() {
			super(
				"Reverting patches failed; the bundle was restored from the " +
					"temporary backup");
		}

	}

}
