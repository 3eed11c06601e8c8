package com.liferay.tools.patching;

/**
 * <P>Simple exception thrown for an invalid path.
 */
public class InvalidPathException extends Exception {

  /**
   * Only a message constructor exists, so no cause can be attached.
   */
  public InvalidPathException(String message) {
    super(message);
  }
}
