/*
 * Stand-in for the collaboration factory of the host's design integration, which cannot be had
 * here: its synchronization after a change log, which reports the "Mirror" targets of the objects
 * that it is given.
 */
package com.dassault_sytemes.vplmintegration.unifiedchange.factory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dassault_systemes.enovia.changeaction.impl.RealizedOperation;

import matrix.db.Context;

public class VPLMJChangeCollaborationFactory {
  public static VPLMJChangeCollaborationFactory getChangeCollaborationAbstraction() {
    return new VPLMJChangeCollaborationFactory();
  }

  /** For each object, its "Mirror" targets, as mirror id -> object id. */
  public Map<String, String> postProcessingSync(Context context, List<String> changes, List<RealizedOperation> operations, List<String> objectIds) {
    Map<String, String> mirrors = new HashMap<>();
    for (String objectId : objectIds) {
      for (String mirror : context.related(objectId, "Mirror", "from")) {
        mirrors.put(mirror, objectId);
      }
    }
    return mirrors;
  }
}
