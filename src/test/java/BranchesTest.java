/*
 * Checks the error paths and branches of the change-action jobs, most through both ECM programs
 * via BothPrograms. Each case builds a fresh Context with load, which takes the shared base data
 * and replaces or adds a few lines. It then runs one trigger method through RunTrigger.run and
 * asserts the returned code (1 blocks the event, 0 lets it go on), the notices gathered on the
 * Context, and states read back with select. The last test runs a child JVM instead, so that one
 * ECM_ environment variable can be set.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

/** The error paths and branches that the jobs of the ECM programs rest on. */
class BranchesTest extends Jobs {
  /**
   * Notice text expected, compared exactly, when the change action id has no data line.
   */
  private static final String NOT_ACCESSIBLE = "The change action does not exist or you have no access to it.";
  /**
   * Notice text expected when the automation fails in a way the job does not turn into a specific
   * message.
   */
  private static final String UNABLE = "The automated actions of the change action could not be run.";

  @BothPrograms
  void aMissingChangeActionIsNotAccessible(String program) throws Exception {
    // These two checks are expected to throw, and the exception message is the same text as the
    // single notice.
    for (String method : List.of("checkRealizedFrozenOrApproved", "checkProposedRealizedApproved")) {
      // A new Context for each method, because notices pile up on a Context, and a reused one
      // would hold two entries.
      Context context = load();
      // CA9 has no line in BASE, so the id resolves to nothing.
      Exception e = assertThrows(Exception.class, () -> RunTrigger.run(context, program, method, "CA9"));
      assertEquals(NOT_ACCESSIBLE, e.getMessage());
      assertEquals(List.of(NOT_ACCESSIBLE), context.notices);
    }
    // These three methods are expected to return 1 with the same notice rather than throw.
    for (String method : List.of("ChangeActionAutomatizedActions", "promoteProposedRealizedToApproved", "promoteRealizedToApproved")) {
      Context context = load();
      assertEquals(1, RunTrigger.run(context, program, method, "CA9"), method);
      assertEquals(List.of(NOT_ACCESSIBLE), context.notices, method);
    }
  }

  @BothPrograms
  void automationBlocksOnItemsThatAnotherChangeActionControls(String program) throws Exception {
    // P2's Change Id names CA7, not CA1, so the one realized item counts as held by another change
    // action.
    Context one = load("bus|P2|Part|PART-2|Part|In Work|alice|Change Id=CA7");
    assertEquals(1, RunTrigger.run(one, program, "ChangeActionAutomatizedActions", "CA1"));
    assertEquals(List.of("Automation failed: Part PART-2 is already under the change control of another change action."), one.notices);
    // P2 is expected to stay In Work: the held-item check blocks before any item moves.
    assertEquals("In Work", one.select("P2", "current"));
    // Replacing R2 turns P1 from proposed into realized, and P1 is held by CA8, so two items are
    // held and the plural, unnamed notice is expected.
    Context two = load("bus|P2|Part|PART-2|Part|In Work|alice|Change Id=CA7", "bus|P1|Part|PART-1|Part|In Work|alice|Change Id=CA8",
        "rel|R2|Realized Change|CA1|P1");
    assertEquals(1, RunTrigger.run(two, program, "ChangeActionAutomatizedActions", "CA1"));
    assertEquals(List.of("Automation failed: items are already under the change control of other change actions."), two.notices);
  }

  @BothPrograms
  void failedStatusChangesBlockWithoutNotice(String program) throws Exception {
    // Replacing R3 leaves CA1 with no Realized Change relationship, so there is nothing to
    // promote.
    Context nothingRealized = load("rel|R3|Proposed Activities|CA1|P2");
    assertEquals(1, RunTrigger.run(nothingRealized, program, "ChangeActionAutomatizedActions", "CA1"));
    // Released is the last state of the Part policy (In Work, Frozen, Approved, Released), so P2
    // has no next state.
    Context lastState = load("bus|P2|Part|PART-2|Part|Released|alice");
    assertEquals(1, RunTrigger.run(lastState, program, "ChangeActionAutomatizedActions", "CA1"));
    assertEquals("Released", lastState.select("P2", "current"));
    // Both R2 and R3 become reviewer relationships, so CA1 has neither proposed nor realized
    // items.
    Context noItem = load("rel|R2|Change Reviewer|CA1|PER1", "rel|R3|Change Reviewer|CA1|PER1");
    assertEquals(1, RunTrigger.run(noItem, program, "promoteRealizedToApproved", "CA1"));
    // All three blocking cases are expected to give 1 and stay silent, unlike the held-item case.
    assertTrue(nothingRealized.notices.isEmpty() && lastState.notices.isEmpty() && noItem.notices.isEmpty());
  }

  @BothPrograms
  void anUnexpectedAutomationFailureIsNoticedAndRethrown(String program) throws Exception {
    // GHOST has no bus line of its own; the failure this causes is expected both as the UNABLE
    // notice and as an exception out of run.
    Context context = load("rel|R3|Realized Change|CA1|GHOST");
    assertThrows(Exception.class, () -> RunTrigger.run(context, program, "ChangeActionAutomatizedActions", "CA1"));
    assertEquals(List.of(UNABLE), context.notices);
  }

  @BothPrograms
  void officializeFailureIsNoticedWithItsMessage(String program) throws Exception {
    // The Document policy ends at Frozen, so P2 has no Released state to reach; the notice carries
    // the item's name and id.
    Context context = load("policy|Document|In Work,Frozen", "bus|P2|Document|DOC-2|Document|Frozen|alice");
    assertEquals(1, RunTrigger.run(context, program, "ChangeActionOfficialize", "CA1"));
    assertEquals(List.of("The item DOC-2 (P2) cannot be released: its policy has no Released state"), context.notices);
    // P2 is expected to stay Frozen, since the job blocks before any item is moved.
    assertEquals("Frozen", context.select("P2", "current"));
  }

  @BothPrograms
  void aCompleteChangeActionIsAutomatedWhenStandaloneOrPreOrPostProcess(String program) throws Exception {
    // CA1 replaced as Complete, still under the Change Order CO1 through R1.
    String complete = "bus|CA1|Change Action|CA-1|Change Action|Complete|alice";
    Context plain = load(complete);
    // Under a Change Order with no Completion Exception, the job returns 0 but leaves P2 In Work.
    assertEquals(0, RunTrigger.run(plain, program, "ChangeActionAutomatizedActions", "CA1"));
    assertEquals("In Work", plain.select("P2", "current"));
    // Replacing R1 detaches CA1 from CO1, so the CA is standalone and P2 is promoted to Frozen.
    Context standalone = load(complete, "rel|R1|Change Reviewer|CA1|PER1");
    assertEquals(0, RunTrigger.run(standalone, program, "ChangeActionAutomatizedActions", "CA1"));
    assertEquals("Frozen", standalone.select("P2", "current"));
    for (String exception : List.of("Preprocess", "Postprocess")) {
      // Adding a Completion Exception attribute to CA1's bus line makes the automation run even
      // under CO1.
      Context process = load(complete + "|Completion Exception=" + exception);
      String user = process.getUser();
      assertEquals(0, RunTrigger.run(process, program, "ChangeActionAutomatizedActions", "CA1"));
      assertEquals("Frozen", process.select("P2", "current"), exception);
      // The user is expected back as it was after the run.
      assertEquals(user, process.getUser());
      // With the ECM_COAutomation rpe set to true, the same CA is expected to be skipped and P2
      // left In Work.
      Context disabled = load(complete + "|Completion Exception=" + exception, "rpe|ECM_COAutomation|true");
      assertEquals(0, RunTrigger.run(disabled, program, "ChangeActionAutomatizedActions", "CA1"));
      assertEquals("In Work", disabled.select("P2", "current"), exception);
    }
  }

  @Test
  void changeLogParsingAllowsRealizedDeletion() throws Exception {
    // A plain loop over the programs stands in for BothPrograms, because each run goes through a
    // child JVM.
    for (String program : List.of(ECM, USER)) {
      // With ECM_ChangeLogParsing set to TRUE, deleting the realized relationship R3 is allowed;
      // without it, JobsTest expects 1 and a notice.
      List<String> output = runWithEnvironment("ECM_ChangeLogParsing", "TRUE", BASE, program, "isRealizedDeletionAllowed", "R3");
      // RunTrigger prints the returned code as "return: N" and each notice with a "notice: "
      // prefix.
      assertTrue(output.contains("return: 0"), program);
      assertTrue(output.stream().noneMatch(line -> line.startsWith("notice: ")), program);
    }
  }
}
