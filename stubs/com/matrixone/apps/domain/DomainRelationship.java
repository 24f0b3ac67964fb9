/*
 * Stand-in for the host kernel's DomainRelationship, which cannot be had here: reads selects on
 * relationships of the Context's data.
 */
package com.matrixone.apps.domain;

import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainRelationship {
  public static RelationshipWithSelectList getSelectRelationshipData(Context context, String[] ids, StringList selects) throws MatrixException {
    RelationshipWithSelectList result = new RelationshipWithSelectList();
    for (String id : ids) {
      result.add(new RelationshipWithSelect(context.select(id, selects)));
    }
    return result;
  }
}
