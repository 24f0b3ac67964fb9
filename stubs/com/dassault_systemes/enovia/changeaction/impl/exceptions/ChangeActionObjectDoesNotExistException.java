/*
 * Stand-in for the change-action library's ChangeActionObjectDoesNotExistException, which cannot be had here: thrown when
 * the change action does not exist.
 */
package com.dassault_systemes.enovia.changeaction.impl.exceptions;

public class ChangeActionObjectDoesNotExistException extends Exception {
  public ChangeActionObjectDoesNotExistException(String message) {
    super(message);
  }
}
