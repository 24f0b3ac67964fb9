/*
 * Stand-in for the change-action library's ChangeActionAutomationProcessException, which cannot be had here: thrown when
 * no automated action can run for the change action.
 */
package com.dassault_systemes.enovia.changeaction.impl.exceptions;

public class ChangeActionAutomationProcessException extends Exception {
  public ChangeActionAutomationProcessException(String message) {
    super(message);
  }
}
