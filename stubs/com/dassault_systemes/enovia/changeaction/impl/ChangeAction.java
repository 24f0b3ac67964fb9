/*
 * Stand-in for the change-action library's ChangeAction, which cannot be had here: a change
 * action (CA) of the Context's data and the plain rules that the trigger programs call on it.
 * Its items are the targets of its "Realized Change" and "Proposed Activities" relationships.
 */
package com.dassault_systemes.enovia.changeaction.impl;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionAutomationProcessException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionChangeStatusFailedException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectAlreadyCCException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectDoesNotExistException;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class ChangeAction {
  private final String id;

  public ChangeAction(Context context, String id) throws ChangeActionObjectDoesNotExistException {
    if (context.find(id) == null) {
      throw new ChangeActionObjectDoesNotExistException("The change action " + id + " does not exist");
    }
    this.id = id;
  }

  public BusinessObject getBusinessObject() {
    return new BusinessObject(id);
  }

  public void setActualStartDateToCurrentTime(Context context) throws MatrixException {
    context.object(id).attributes.put("Actual Start Date", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
  }

  public void setActualCompletionDateToCurrentTime(Context context) throws MatrixException {
    context.object(id).attributes.put("Actual Completion Date", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
  }

  public boolean isInWorkOrMore(Context context) {
    return context.atLeast(id, "In Work");
  }

  public boolean hasRealized(Context context) {
    return !context.related(id, "Realized Change", "from").isEmpty();
  }

  /** True when no Change Order connects to the CA. */
  public boolean isCaStandalone(Context context) {
    return context.related(id, "Change Action", "to").stream().noneMatch(change -> context.isKindOf(change, "Change Order"));
  }

  public boolean checkReviewersAndBaseline(Context context) {
    return !context.related(id, "Change Reviewer", "from").isEmpty();
  }

  /** Throws when flagRoute is "0" and the change route connects to no CA but this one. */
  public void checkForLastCa(Context context, String changeRouteId, String flagRoute, String flagBaseline) throws Exception {
    List<String> changes = context.related(changeRouteId, null, "from");
    changes.addAll(context.related(changeRouteId, null, "to"));
    changes.removeIf(change -> change.equals(id) || !context.isKindOf(change, "Change Action"));
    if (flagRoute.equals("0") && changes.isEmpty()) {
      throw new Exception("The change action " + id + " is the last one of the change route " + changeRouteId);
    }
  }

  /** The realized items of the CA under a CE stamp, one RealizedOperation each into operations. */
  public List<String> processTransactionsAndUpdateRealizedChangeOnFT(Context context, String ceStamp, String caId, List<RealizedOperation> operations) {
    List<String> items = new ArrayList<>();
    for (Context.Row rel : context.rels(caId, "Realized Change", "from")) {
      if (ceStamp.equals(rel.attributes.get("CE Stamp"))) {
        items.add(rel.get("to"));
        operations.add(new RealizedOperation(rel.get("to")));
      }
    }
    return items;
  }

  /** Moves each realized item to its next state, once none is held by another CA or in its last state. */
  public void automatizedActionAtPromote(Context context, HashSet<String> processed, HashMap<String, HashSet<String>> processedByChange) throws Exception {
    List<String> items = context.related(id, "Realized Change", "from");
    if (items.isEmpty()) {
      throw new ChangeActionAutomationProcessException("The change action " + id + " has no realized item");
    }
    List<String> held = new ArrayList<>();
    for (String item : items) {
      String changeId = context.select(item, "attribute[" + ChangeActionUtil.getAttribute_ChangeId(context) + "]");
      if (!changeId.isEmpty() && !changeId.equals(id)) {
        held.add(item);
      }
    }
    if (held.size() == 1) {
      throw new ChangeActionObjectAlreadyCCException("An item is change controlled by another change action#" + held.get(0));
    } else if (!held.isEmpty()) {
      throw new ChangeActionObjectAlreadyCCException(held.size() + " items are change controlled by other change actions");
    }
    for (String item : items) {
      if (context.nextState(item) == null) {
        throw new ChangeActionChangeStatusFailedException("The item " + item + " is in the last state of its policy");
      }
    }
    for (String item : items) {
      context.object(item).fields.put("current", context.nextState(item));
    }
  }

  /** Moves each realized item to "Released". */
  public void officialize(Context context) throws Exception {
    List<String> items = context.related(id, "Realized Change", "from");
    for (String item : items) {
      if (!context.states(context.select(item, "policy")).contains("Released")) {
        throw new Exception("The item " + context.select(item, "name") + " (" + item + ") cannot be released: its policy has no Released state");
      }
    }
    for (String item : items) {
      context.object(item).fields.put("current", "Released");
    }
  }

  /** Creates and starts a Route of the purpose with a "Route Node" to each reviewer of the CA. */
  public void createRoutesFromTemplateAndReviewers(Context context, String purpose) throws Exception {
    List<String> reviewers = context.related(id, "Change Reviewer", "from");
    if (reviewers.isEmpty()) {
      throw new Exception("The change action " + id + " has no reviewer to route to");
    }
    String route = context.newId("ROUTE");
    context.add("bus|" + route + "|Route|" + route + "|Route|In Process|" + context.getUser() + "|Route Base Purpose=" + purpose);
    context.add("rel|" + context.newId("REL") + "|Object Route|" + id + "|" + route);
    for (String reviewer : reviewers) {
      context.add("rel|" + context.newId("REL") + "|Route Node|" + route + "|" + reviewer);
    }
  }

  /** Stops each connected Route that is "In Process". */
  public void stopRouteConnectedToCA(Context context) throws MatrixException {
    for (String route : context.related(id, "Object Route", "from")) {
      if (context.isKindOf(route, "Route") && context.select(route, "current").equals("In Process")) {
        context.object(route).attributes.put("Route Status", "Stopped");
      }
    }
  }
}
