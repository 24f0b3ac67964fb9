/*
 * Stand-in for the change-action library's ChangeActionUtil, which cannot be had here: the schema
 * names and owner rules of change actions (CA), read from the Context's data.
 */
package com.dassault_systemes.enovia.changeaction.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.matrixone.apps.domain.util.PropertyUtil;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ChangeActionUtil {
  /** The CAs whose "Realized Change" carries the CE stamp, in data order, once each. */
  public static List<String> getChangesAssociatedToCeStamp(Context context, String ceStamp) {
    Set<String> changes = new LinkedHashSet<>();
    for (Context.Row rel : context.rels(null, "Realized Change", null)) {
      if (ceStamp.equals(rel.attributes.get("CE Stamp"))) {
        changes.add(rel.get("from"));
      }
    }
    return new ArrayList<>(changes);
  }

  public static String getInterface_ChangeControl(Context context) {
    return "Change Control";
  }

  public static String getAttribute_ChangeId(Context context) {
    return "Change Id";
  }

  public static String getAttribute_CACompletionException(Context context) {
    return "Completion Exception";
  }

  /** The setting "ChangeOwnerBaseline", else "Leader". */
  public static String getChangeOwnerBaselineExpression(Context context) {
    String baseline = PropertyUtil.getGlobalRPEValue(context, "ChangeOwnerBaseline");
    return baseline.isEmpty() ? "Leader" : baseline;
  }

  /** True when the Person named as the CA's owner is a "Leader", or a "Contributor" under another baseline. */
  public static boolean isPersonAllowedToBeOwner(Context context, String caId) throws MatrixException {
    String owner = context.select(caId, "owner");
    for (Context.Row person : context.rows) {
      if (person.kind.equals("bus") && person.get("name").equals(owner) && context.isKindOf(person.get("id"), "Person")) {
        String role = person.attributes.getOrDefault("Role", "");
        return role.equals("Leader") || (role.equals("Contributor") && !getChangeOwnerBaselineExpression(context).equalsIgnoreCase("Leader"));
      }
    }
    return false;
  }
}
