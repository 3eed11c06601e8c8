package com.liferay.tools.patching;

/**
 * <P>An exception to throw when a patch is not validly signed
 */
public class InvalidPatchSignatureException extends Exception {

  /**
   * Checked, so callers must catch or declare it. The constructors only forward to Exception.
   */
  public InvalidPatchSignatureException() {
    super();
  }
  
  public InvalidPatchSignatureException(String message, Throwable cause) {
    super(message, cause);
  }

  public InvalidPatchSignatureException(String message) {
    super(message);
  }

  public InvalidPatchSignatureException(Throwable cause) {
    super(cause);
  }
}
