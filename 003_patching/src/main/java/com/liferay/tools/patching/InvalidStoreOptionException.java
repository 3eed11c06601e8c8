package com.liferay.tools.patching;

/**
 * An exception that is thrown when a selected store option is not valid.
 **/
public class InvalidStoreOptionException extends Exception {


  /**
   * The no-argument form leaves message and cause null. The others forward to Exception unchanged.
   */
  public InvalidStoreOptionException() {
    super();
  }
  

  public InvalidStoreOptionException(String message, Throwable cause) {
    super(message, cause);
  }


  public InvalidStoreOptionException(String message) {
    super(message);
  }


  public InvalidStoreOptionException(Throwable cause) {
    super(cause);
  }
}
