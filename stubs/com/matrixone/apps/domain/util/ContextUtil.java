/*
 * Stand-in for the host kernel's ContextUtil, which cannot be had here: pushes the super user
 * "User Agent" on the Context's user stack and pops it again.
 */
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContextUtil {
  public static void pushContext(Context context, String user, String password, String vault) {
    context.users.push("User Agent");
  }

  public static void popContext(Context context) throws MatrixException {
    if (context.users.size() < 2) {
      throw new MatrixException("No pushed context to pop");
    }
    context.users.pop();
  }
}
