/*
 * Checks one run of each trigger job, most through both ECM programs via BothPrograms. Each test
 * builds its data with load, which takes BASE and replaces lines by kind and id, then runs the
 * method in-process through RunTrigger.run, which also commits any transaction left open. It
 * asserts the returned code (0 lets the event go on, 1 blocks it), the notices and mails on the
 * Context, and the fields and attributes read with select. Most tests add a second Context, loaded
 * from altered data, to exercise the other branch.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

/** One test a job of the triggers (ChangeLogOnFT's is in ChangeLogOnFTTest). */
class JobsTest extends Jobs {

  @Test
  void passThroughTriggersLetTheEventGoOnAndChangeNothing() throws Exception {
    // One Context serves all four calls, so the final dump shows that none of them changed
    // anything.
    Context context = load();
    List<String> before = context.dump();
    assertEquals(0, RunTrigger.run(context, "UnifiedChangeActionTriggers", "ChangeLogCreationActionTransaction2", "CA1"));
    assertEquals(0, RunTrigger.run(context, ECM, "ChangeLogCreationActionChangeControl", "CA1"));
    assertEquals(0, RunTrigger.run(context, ECM, "addOwnership", "CA1"));
    assertEquals(0, RunTrigger.run(context, USER, "addOwnership", "CA1"));
    assertEquals(before, context.dump());
    assertTrue(context.notices.isEmpty());
  }

  @BothPrograms
  void setActualStartDate(String program) throws Exception {
    // The date is set at run time, so only its presence is checked.
    Context context = load();
    assertEquals(0, RunTrigger.run(context, program, "setActualStartDate", "CA1"));
    assertFalse(context.select("CA1", "attribute[Actual Start Date]").isEmpty());
  }

  @BothPrograms
  void setActualCompletionDateAsSuperUserThenRestoresTheUser(String program) throws Exception {
    Context context = load();
    // Captured before the run and compared after, so a user switch inside the job must be undone.
    String user = context.getUser();
    assertEquals(0, RunTrigger.run(context, program, "setActualCompletionDate", "CA1"));
    assertFalse(context.select("CA1", "attribute[Actual Completion Date]").isEmpty());
    assertEquals(user, context.getUser());
  }

  @BothPrograms
  void checkIfCaIsOnHoldBlocksOnHoldOrOnlyUnderChangeRequest(String program) throws Exception {
    // In BASE, CA1 is In Work under a Change Order, so it is not blocked.
    assertEquals(0, RunTrigger.run(load(), program, "checkIfCaIsOnHold", "CA1"));
    assertEquals(1, RunTrigger.run(load("bus|CA1|Change Action|CA-1|Change Action|On Hold|alice"), program, "checkIfCaIsOnHold", "CA1"));
    // Replacing CO1 with a Change Request leaves CA1 with no Change Order parent, which blocks
    // just as On Hold does.
    Context underCr = load("bus|CO1|Change Request|CR-1|Change Request|Evaluate|alice");
    assertEquals(1, RunTrigger.run(underCr, program, "checkIfCaIsOnHold", "CA1"));
  }

  @BothPrograms
  void checkCoStatusOrStandaloneInWork(String program) throws Exception {
    assertEquals(0, RunTrigger.run(load(), program, "checkCoStatusOrStandaloneInWork", "CA1"));
    assertEquals(1, RunTrigger.run(load("bus|CO1|Change Order|CO-1|Change Order|Prepare|alice"), program, "checkCoStatusOrStandaloneInWork", "CA1"));
  }

  @BothPrograms
  void checkCoStatusOrStandaloneApproved(String program) throws Exception {
    // CO1 is only In Work, so it blocks; an Approved CO1, or a standalone CA (R1 made a reviewer
    // relationship), passes.
    assertEquals(1, RunTrigger.run(load(), program, "checkCoStatusOrStandaloneApproved", "CA1"));
    assertEquals(0, RunTrigger.run(load("bus|CO1|Change Order|CO-1|Change Order|Approved|alice"), program, "checkCoStatusOrStandaloneApproved", "CA1"));
    assertEquals(0, RunTrigger.run(load("rel|R1|Change Reviewer|CA1|PER1"), program, "checkCoStatusOrStandaloneApproved", "CA1"));
  }

  @BothPrograms
  void proposedAndRealizedItemsMustBeFrozenWithALineForEachThatIsNot(String program) throws Exception {
    // Both checks are expected to throw one line per item below Frozen, P1 then P2, and record the
    // whole message as a single notice.
    for (String method : List.of("checkRealizedFrozenOrApproved", "checkProposedRealizedApproved")) {
      Context context = load();
      Exception e = assertThrows(Exception.class, () -> RunTrigger.run(context, program, method, "CA1"));
      assertEquals(List.of("Part PART-1 is in state In Work: it must be at least Frozen.", "Part PART-2 is in state In Work: it must be at least Frozen."),
          e.getMessage().lines().toList());
      assertEquals(List.of(e.getMessage()), context.notices);
      // Frozen and Approved both pass, because "at least Frozen" follows the Part policy's order
      // In Work, Frozen, Approved, Released.
      Context frozen = load("bus|P1|Part|PART-1|Part|Frozen|alice", "bus|P2|Part|PART-2|Part|Approved|alice");
      assertEquals(0, RunTrigger.run(frozen, program, method, "CA1"));
    }
  }

  @BothPrograms
  void checkForLastCaThrowsForTheLastChangeActionOfTheChangeRoute(String program) throws Exception {
    Context context = load("bus|CHR1|Change Route|CHR-1|Change Route|Active|alice", "rel|R9|Change Route Member|CHR1|CA1");
    // The arguments after the ids are the route flag "0" and the baseline flag "1"; CHR1 has CA1
    // as its only member, so the call throws.
    Exception e = assertThrows(Exception.class, () -> RunTrigger.run(context, program, "checkForLastCA", "CA1", "CHR1", "0", "1"));
    assertTrue(e.getMessage().contains("CA1"));
    // Loading a second CA as a member of CHR1 into the same Context removes the last-CA condition.
    context.load(List.of("bus|CA2|Change Action|CA-2|Change Action|Prepare|alice", "rel|R10|Change Route Member|CHR1|CA2"));
    assertEquals(0, RunTrigger.run(context, program, "checkForLastCA", "CA1", "CHR1", "0", "1"));
  }

  @BothPrograms
  void notifyOnCompleteMailsTheOwner(String program) throws Exception {
    Context context = load();
    // Passes the subject key, the message key and the string bundle; the mail goes to alice, CA1's
    // owner.
    assertEquals(0, RunTrigger.run(context, program, "notifyOnComplete", "CA1", "EnterpriseChangeMgt.Mail.ChangeActionCompletedSubject",
        "EnterpriseChangeMgt.Mail.ChangeActionCompletedMessage", BUNDLE));
    assertEquals(List.of("to alice: Change action completed: The change action that you own is complete."), context.mails);
  }

  @BothPrograms
  void objectPromoteWaitsForItsChangeActionToComplete(String program) throws Exception {
    for (String method : List.of("ObjectAndChangeActionPromoteCheck", "ReleaseObsoleteChangeActionCheck")) {
      Context context = load();
      // P2 is realized by the In Work CA1, so its Release is blocked with a notice; a Complete CA1
      // lets it go on.
      assertEquals(1, RunTrigger.run(context, program, method, "P2", "Release"));
      assertEquals(List.of("This transition is not allowed: a change action that realizes the object is not complete."), context.notices);
      assertEquals(0, RunTrigger.run(load("bus|CA1|Change Action|CA-1|Change Action|Complete|alice"), program, method, "P2", "Release"));
      Context notInstalled = load();
      // Removing the Change Action policy row from the data makes the check pass.
      notInstalled.rows.removeIf(row -> row.kind.equals("policy") && row.get("id").equals("Change Action"));
      assertEquals(0, RunTrigger.run(notInstalled, program, method, "P2", "Release"));
    }
  }

  @BothPrograms
  void automatedActionsPromoteTheRealizedItems(String program) throws Exception {
    Context context = load();
    assertEquals(0, RunTrigger.run(context, program, "ChangeActionAutomatizedActions", "CA1"));
    // Only the realized P2 moves one state, to Frozen; the proposed P1 is expected to stay In
    // Work.
    assertEquals("Frozen", context.select("P2", "current"));
    assertEquals("In Work", context.select("P1", "current"));
  }

  @BothPrograms
  void officializeReleasesTheRealizedItems(String program) throws Exception {
    Context context = load();
    assertEquals(0, RunTrigger.run(context, program, "ChangeActionOfficialize", "CA1"));
    assertEquals("Released", context.select("P2", "current"));
  }

  @BothPrograms
  void autopromoteMovesOnlyAStandaloneChangeAction(String program) throws Exception {
    Context context = load();
    // CA1 is under CO1, so it stays In Work; once standalone it is expected to move to On Hold,
    // the next state of its policy.
    assertEquals(0, RunTrigger.run(context, program, "autopromoteForStandaloneCa", "CA1"));
    assertEquals("In Work", context.select("CA1", "current"));
    Context standalone = load("rel|R1|Change Reviewer|CA1|PER1");
    assertEquals(0, RunTrigger.run(standalone, program, "autopromoteForStandaloneCa", "CA1"));
    assertEquals("On Hold", standalone.select("CA1", "current"));
  }

  @BothPrograms
  void checkForReviewersOrRouteTemplate(String program) throws Exception {
    assertEquals(0, RunTrigger.run(load(), program, "checkForReviewersOrRouteTemplate", "CA1"));
    // Replacing R4 takes away the reviewer while RT1 stays a plain Route, so the check blocks.
    String noReviewer = "rel|R4|Object Route|CA1|RT1";
    assertEquals(1, RunTrigger.run(load(noReviewer), program, "checkForReviewersOrRouteTemplate", "CA1"));
    // Turning RT1 into a Route Template with the Approval purpose satisfies the check without any
    // reviewer.
    Context template = load(noReviewer, "bus|RT1|Route Template|RTT-1|Route|Active|alice|Route Base Purpose=Approval");
    assertEquals(0, RunTrigger.run(template, program, "checkForReviewersOrRouteTemplate", "CA1"));
  }

  @BothPrograms
  void createAndStartRouteToTheReviewers(String program) throws Exception {
    Context context = load();
    assertEquals(0, RunTrigger.run(context, program, "createAndStartRouteFromTemplateOrReviewers", "CA1"));
    // Index 1, because R5's RT1 loads first and the relationship to the new route comes after it.
    String route = context.related("CA1", "Object Route", "from").get(1);
    assertEquals("In Process", context.select(route, "current"));
    assertEquals("Approval", context.select(route, "attribute[Route Base Purpose]"));
    assertEquals(List.of("PER1"), context.related(route, "Route Node", "from"));
  }

  @BothPrograms
  void checkAllRoutesAreCompleted(String program) throws Exception {
    Context context = load();
    String key = "EnterpriseChangeMgt.Notice.RoutesNotCompleted";
    // The arguments are the required route state, the relationship to follow, the notice key and
    // the bundle; RT1 is still In Process.
    assertEquals(1, RunTrigger.run(context, program, "checkAllRoutesAreCompleted", "CA1", "Complete", "Object Route", key, BUNDLE));
    assertEquals(List.of("Every route of the change action must be completed first."), context.notices);
    Context completed = load("bus|RT1|Route|RT-1|Route|Complete|alice");
    assertEquals(0, RunTrigger.run(completed, program, "checkAllRoutesAreCompleted", "CA1", "Complete", "Object Route", key, BUNDLE));
  }

  @BothPrograms
  void promoteProposedAndRealizedToApproved(String program) throws Exception {
    for (String method : List.of("promoteProposedRealizedToApproved", "promoteRealizedToApproved")) {
      Context context = load();
      assertEquals(0, RunTrigger.run(context, program, method, "CA1"));
      // Both methods are expected to set the Status of the proposed relationship R2 as well as the
      // realized relationship R3.
      assertEquals("Approved", context.select("R2", "attribute[Status]"));
      assertEquals("Approved", context.select("R3", "attribute[Status]"));
    }
  }

  @BothPrograms
  void realizedItemDeletionIsBlockedWithItsChangeAction(String program) throws Exception {
    Context context = load();
    // The argument is the relationship id, not the object; a known relationship gives a notice
    // with a suffix after " : ".
    assertEquals(1, RunTrigger.run(context, program, "isRealizedDeletionAllowed", "R3"));
    assertEquals(List.of("Deletion refused: the change action has realized items : BCA1"), context.notices);
    Context unknown = load();
    // R9 matches no relationship, so the notice comes without that suffix.
    assertEquals(1, RunTrigger.run(unknown, program, "isRealizedDeletionAllowed", "R9"));
    assertEquals(List.of("Deletion refused: the change action has realized items"), unknown.notices);
  }

  @BothPrograms
  void changeActionDeletionOnlyBeforeWorkAndWithoutRealizedItems(String program) throws Exception {
    Context inWork = load();
    assertEquals(1, RunTrigger.run(inWork, program, "isCaDeletionAllowed", "CA1"));
    assertEquals(List.of("A change action that is In Work or later cannot be deleted."), inWork.notices);
    String prepare = "bus|CA1|Change Action|CA-1|Change Action|Prepare|alice";
    // In Prepare, CA1 is still blocked by its realized R3; with R3 made a reviewer relationship,
    // only the proposed P1 remains, and deletion passes.
    Context realized = load(prepare);
    assertEquals(1, RunTrigger.run(realized, program, "isCaDeletionAllowed", "CA1"));
    assertEquals(List.of("Deletion refused: the change action has realized items"), realized.notices);
    assertEquals(0, RunTrigger.run(load(prepare, "rel|R3|Change Reviewer|CA1|PER1"), program, "isCaDeletionAllowed", "CA1"));
  }

  @BothPrograms
  void checkReviewersAndBaseline(String program) throws Exception {
    assertEquals(0, RunTrigger.run(load(), program, "checkReviewersAndBaseline", "CA1"));
    Context none = load("rel|R4|Object Route|CA1|RT1");
    // Without a reviewer the check blocks but leaves no notice, unlike most blocking checks.
    assertEquals(1, RunTrigger.run(none, program, "checkReviewersAndBaseline", "CA1"));
    assertTrue(none.notices.isEmpty());
  }

  @BothPrograms
  void checkOwnerAndBaselineAllowsLeadersOrContributorsByBaseline(String program) throws Exception {
    assertEquals(0, RunTrigger.run(load(), program, "checkOwnerAndBaseline", "CA1"));
    String contributor = "bus|PER1|Person|alice|Person|Active|alice|Role=Contributor";
    Context leaderOnly = load(contributor);
    // A Contributor is refused unless the ChangeOwnerBaseline rpe is Contributor; a person with no
    // role is refused even then, with the widened notice.
    assertEquals(1, RunTrigger.run(leaderOnly, program, "checkOwnerAndBaseline", "CA1"));
    assertEquals(List.of("Only a person with the Leader role can own a change action."), leaderOnly.notices);
    assertEquals(0, RunTrigger.run(load(contributor, "rpe|ChangeOwnerBaseline|Contributor"), program, "checkOwnerAndBaseline", "CA1"));
    Context noRole = load("bus|PER1|Person|alice|Person|Active|alice", "rpe|ChangeOwnerBaseline|Contributor");
    assertEquals(1, RunTrigger.run(noRole, program, "checkOwnerAndBaseline", "CA1"));
    assertEquals(List.of("Only a person with the Contributor or Leader role can own a change action."), noRole.notices);
  }

  @Test
  void removeChangeControlOnCopy() throws Exception {
    // The trailing Change Control field gives P2 the interface; the job is expected to remove it
    // while keeping the Change Id.
    Context context = load("bus|P2|Part|PART-2|Part|In Work|alice|Change Id=CA1|Change Control");
    assertEquals(0, RunTrigger.run(context, ECM, "removeChangeControlOnCopy", "P2"));
    assertEquals("FALSE", context.select("P2", "interface[Change Control]"));
    assertEquals("CA1", context.select("P2", "attribute[Change Id]"));
  }

  @Test
  void stopRouteAtCaDemote() throws Exception {
    Context context = load("bus|RT2|Route|RT-2|Route|Complete|alice", "rel|R6|Object Route|CA1|RT2");
    // Only the In Process route RT1 is stopped; the Complete RT2 keeps an empty Route Status.
    assertEquals(0, RunTrigger.run(context, ECM, "stopRouteAtCADemote", "CA1"));
    assertEquals("Stopped", context.select("RT1", "attribute[Route Status]"));
    assertEquals("", context.select("RT2", "attribute[Route Status]"));
  }
}
