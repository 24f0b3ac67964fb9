/*
 * Stand-in for the change-action library's ChangeActionObjectAlreadyCCException, which cannot be had here: thrown when
 * an item is already change controlled by another change action.
 */
package com.dassault_systemes.enovia.changeaction.impl.exceptions;

public class ChangeActionObjectAlreadyCCException extends Exception {
  public ChangeActionObjectAlreadyCCException(String message) {
    super(message);
  }
}
