/*
 * Stand-in for the host kernel's DomainObject, which cannot be had here: an object of the
 * Context's data that can be read and given attribute values.
 */
package com.matrixone.apps.domain;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class DomainObject extends BusinessObject {
  public DomainObject(String id) {
    super(id);
  }

  public void setAttributeValue(Context context, String attribute, String value) throws MatrixException {
    context.object(getObjectId()).attributes.put(attribute, value);
  }

  public String getInfo(Context context, String select) throws MatrixException {
    return context.select(getObjectId(), select);
  }
}
