/*
 * Stand-in for the change-action library's ChangeActionChangeStatusFailedException, which cannot be had here: thrown when
 * a status change of the change action's items failed.
 */
package com.dassault_systemes.enovia.changeaction.impl.exceptions;

public class ChangeActionChangeStatusFailedException extends Exception {
  public ChangeActionChangeStatusFailedException(String message) {
    super(message);
  }
}
