/*
 * Stand-in for the change-action library's RealizedOperation, which cannot be had here: one item
 * realized under a CE stamp.
 */
package com.dassault_systemes.enovia.changeaction.impl;

public class RealizedOperation {
  public final String objectId;

  public RealizedOperation(String objectId) {
    this.objectId = objectId;
  }
}
