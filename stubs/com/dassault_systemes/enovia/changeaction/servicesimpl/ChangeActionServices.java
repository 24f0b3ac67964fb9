/*
 * Stand-in for the change-action library's ChangeActionServices, which cannot be had here: the
 * services on change actions (CA) that the trigger programs call, as plain rules on the Context's
 * data.
 */
package com.dassault_systemes.enovia.changeaction.servicesimpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dassault_systemes.enovia.changeaction.impl.ChangeAction;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionChangeStatusFailedException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectDoesNotExistException;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ChangeActionServices {
  public static ChangeAction getChangeAction(Context context, String caId) throws ChangeActionObjectDoesNotExistException {
    return new ChangeAction(context, caId);
  }

  /** Records a mail to the CA's owner. */
  public static void sendMailAtApproval(Context context, ChangeAction change, String subject, String message, String bundle) throws MatrixException {
    context.mails.add("to " + context.select(change.getBusinessObject().getObjectId(), "owner") + ": " + subject + ": " + message);
  }

  /** 1 when a CA that realizes the object is not yet in its policy's "Complete", else 0. */
  public static int checkObjectTransitionAllowed(Context context, String objectId, String transition) throws MatrixException {
    context.object(objectId);
    for (String change : context.related(objectId, "Realized Change", "to")) {
      if (!context.atLeast(change, "Complete")) {
        return 1;
      }
    }
    return 0;
  }

  /** Moves a standalone CA to its next state. */
  public static void autoPromoteIfCaStandalone(Context context, String caId) throws Exception {
    if (new ChangeAction(context, caId).isCaStandalone(context) && context.nextState(caId) != null) {
      context.object(caId).fields.put("current", context.nextState(caId));
    }
  }

  /** Sets "Status" to "Approved" on each of the CA's "Proposed Activities" and "Realized Change". */
  public static void promoteProposedRealizedToApprove(Context context, String caId) throws ChangeActionChangeStatusFailedException {
    List<Context.Row> rels = context.rels(caId, "Proposed Activities", "from");
    rels.addAll(context.rels(caId, "Realized Change", "from"));
    if (rels.isEmpty()) {
      throw new ChangeActionChangeStatusFailedException("The change action " + caId + " has no proposed or realized item to approve");
    }
    for (Context.Row rel : rels) {
      rel.attributes.put("Status", "Approved");
    }
  }

  /** For each object, the CAs whose "Proposed Activities" point to it, each as CA id -> "Proposed". */
  public Map<String, Map<String, String>> getImpactsFromListObject(Context context, List<String> objectIds) {
    Map<String, Map<String, String>> impacts = new HashMap<>();
    for (String objectId : objectIds) {
      Map<String, String> changes = new HashMap<>();
      for (String change : context.related(objectId, "Proposed Activities", "to")) {
        changes.put(change, "Proposed");
      }
      impacts.put(objectId, changes);
    }
    return impacts;
  }
}
