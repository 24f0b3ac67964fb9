/*
 * Stand-in for the host kernel's PropertyUtil, which cannot be had here: resolves symbolic policy
 * and state names against the policies declared in the Context's data, and reads its global
 * settings (rpe lines).
 */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {
  /** "policy_X": the declared policy whose name without spaces is X, else "". */
  public static String getSchemaProperty(Context context, String symbolicName) {
    for (Context.Row row : context.rows) {
      if (row.kind.equals("policy") && symbolicName.equals("policy_" + row.get("id").replace(" ", ""))) {
        return row.get("id");
      }
    }
    return "";
  }

  /** "state_X" of a policy: X when the policy has that state, else "". */
  public static String getSchemaProperty(Context context, String adminType, String adminName, String symbolicName) {
    String state = symbolicName.replaceFirst("^state_", "");
    return adminType.equals("policy") && context.states(adminName).contains(state) ? state : "";
  }

  public static String getGlobalRPEValue(Context context, String name) {
    String value = context.value("rpe", name);
    return value == null ? "" : value;
  }
}
