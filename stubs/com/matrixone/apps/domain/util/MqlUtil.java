/*
 * Stand-in for the host kernel's command interface, which cannot be had here: it knows only the
 * command templates that the trigger programs send, with their arguments as given, and runs them
 * on the Context's data. Any other template throws.
 */
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MqlUtil {
  public static String mqlCommand(Context context, String command, String[] args) throws MatrixException {
    switch (command) {
      case "notice $1":
        context.notices.add(args[0]);
        return "";
      case "modify bus $1 add interface $2":
        context.object(args[0]).interfaces.add(args[1]);
        return "";
      case "modify bus $1 remove interface $2":
        context.object(args[0]).interfaces.remove(args[1]);
        return "";
      case "modify bus $1 $2 $3":
        context.object(args[0]).attributes.put(args[1], args[2]);
        return "";
      case "print bus $1 select $2 dump":
        return context.select(args[0], args[1]);
      default:
        throw new MatrixException("Unknown command: " + command);
    }
  }
}
