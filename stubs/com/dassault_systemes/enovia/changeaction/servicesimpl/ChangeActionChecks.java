/*
 * Stand-in for the change-action library's ChangeActionChecks, which cannot be had here: the
 * checks on change actions (CA) that the trigger programs call, as plain rules on the Context's
 * data. 0 passes, 1 blocks; a CA id that is not in the data throws.
 */
package com.dassault_systemes.enovia.changeaction.servicesimpl;

import java.util.LinkedHashSet;
import java.util.Set;

import com.dassault_systemes.enovia.changeaction.impl.ChangeAction;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectDoesNotExistException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectNotFrozenException;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ChangeActionChecks {
  public static int checkIfCaIsOnHold(Context context, String caId) throws ChangeActionObjectDoesNotExistException, MatrixException {
    new ChangeAction(context, caId);
    return context.select(caId, "current").equals("On Hold") ? 1 : 0;
  }

  /** 1 when a Change Request and no Change Order connect to the CA. */
  public static int checkIfCaIsOnlyUnderCr(Context context, String caId) throws ChangeActionObjectDoesNotExistException {
    boolean standalone = new ChangeAction(context, caId).isCaStandalone(context);
    boolean underCr = context.related(caId, "Change Action", "to").stream().anyMatch(change -> context.isKindOf(change, "Change Request"));
    return underCr && standalone ? 1 : 0;
  }

  public static int checkCoStatusOrStandaloneInWork(Context context, String caId) throws ChangeActionObjectDoesNotExistException {
    return checkCoStatus(context, caId, "In Work");
  }

  public static int checkCoStatusOrStandaloneApproved(Context context, String caId) throws ChangeActionObjectDoesNotExistException {
    return checkCoStatus(context, caId, "Approved");
  }

  /** 0 when the CA is standalone or every Change Order of it is at least in the state. */
  private static int checkCoStatus(Context context, String caId, String state) throws ChangeActionObjectDoesNotExistException {
    new ChangeAction(context, caId);
    for (String change : context.related(caId, "Change Action", "to")) {
      if (context.isKindOf(change, "Change Order") && !context.atLeast(change, state)) {
        return 1;
      }
    }
    return 0;
  }

  /** Throws with the ids, joined by ",", of the proposed and realized items that are not at least "Frozen". */
  public static int checkProposedRealizedFrozen(Context context, String caId) throws ChangeActionObjectDoesNotExistException, ChangeActionObjectNotFrozenException {
    new ChangeAction(context, caId);
    Set<String> items = new LinkedHashSet<>(context.related(caId, "Proposed Activities", "from"));
    items.addAll(context.related(caId, "Realized Change", "from"));
    items.removeIf(item -> context.atLeast(item, "Frozen"));
    if (!items.isEmpty()) {
      throw new ChangeActionObjectNotFrozenException(String.join(",", items));
    }
    return 0;
  }

  /** 0 when the CA is standalone, has a reviewer, or has a Route Template of the purpose. */
  public static int checkChangeActionHasReviewerOrRouteTemplate(Context context, String caId, String purpose) throws ChangeActionObjectDoesNotExistException, MatrixException {
    ChangeAction change = new ChangeAction(context, caId);
    if (change.isCaStandalone(context) || change.checkReviewersAndBaseline(context)) {
      return 0;
    }
    for (String template : context.related(caId, "Object Route", "from")) {
      if (context.isKindOf(template, "Route Template") && context.select(template, "attribute[Route Base Purpose]").equals(purpose)) {
        return 0;
      }
    }
    return 1;
  }

  /** 1 when a Route connected to the CA by the relationship type is not in the state. */
  public static int checkChangeActionHasAllRoutesApproved(Context context, String caId, String state, String relType) throws ChangeActionObjectDoesNotExistException, MatrixException {
    new ChangeAction(context, caId);
    for (String route : context.related(caId, relType, "from")) {
      if (context.isKindOf(route, "Route") && !context.select(route, "current").equals(state)) {
        return 1;
      }
    }
    return 0;
  }
}
