/*
 * Stand-in for the change-action library's ChangeActionObjectNotFrozenException, which cannot be had here: thrown when
 * items of the change action are not frozen.
 */
package com.dassault_systemes.enovia.changeaction.impl.exceptions;

public class ChangeActionObjectNotFrozenException extends Exception {
  public ChangeActionObjectNotFrozenException(String message) {
    super(message);
  }
}
