/*
 * Checked exception with no fields of its own. Its four constructors only forward the message and
 * cause to Exception.
 */
package com.liferay.tools.patching;

public class InvalidStoreNameException extends Exception {


  public InvalidStoreNameException() {
    super();
  }
  

  public InvalidStoreNameException(String message, Throwable cause) {
    super(message, cause);
  }


  public InvalidStoreNameException(String message) {
    super(message);
  }


  public InvalidStoreNameException(Throwable cause) {
    super(cause);
  }
}
