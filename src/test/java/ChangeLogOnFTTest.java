/*
 * Checks the ChangeLogOnFT job of UnifiedChangeActionTriggers, which takes a CE stamp id. The
 * items realized under that stamp, and the targets of their Mirror relationships, are expected to
 * gain the Change Control interface, with either their CA's id or a blank Change Id. Which of the
 * two they get depends on the data. The first three tests run in-process through RunTrigger.run.
 * The last runs a child JVM for each ECM_ActiveUCC variable and reads back the data the child
 * printed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

/** The change log of a CE stamp: the job, then its branches. */
class ChangeLogOnFTTest extends Jobs {
  private static final String PROGRAM = "UnifiedChangeActionTriggers";

  /**
   * Asserts both the interface and the Change Id, with the object id as the failure message, so a
   * failing check names the object.
   */
  private static void assertChangeControlled(Context context, String id, String changeId) throws Exception {
    assertEquals("TRUE", context.select(id, "interface[Change Control]"), id);
    assertEquals(changeId, context.select(id, "attribute[Change Id]"), id);
  }

  @Test
  void marksTheRealizedObjectsAndTheirMirrorsAsChangeControlled() throws Exception {
    // P1 becomes realized by CA1 under CE1 as well as proposed, P1M mirrors P1, and the Complete
    // CA2 both realizes (under CE1) and proposes P3.
    Context context = load("rel|R6|Realized Change|CA1|P1|CE Stamp=CE1",
        "bus|P1M|Part|PART-1M|Part|In Work|alice", "rel|R7|Mirror|P1|P1M",
        "bus|CA2|Change Action|CA-2|Change Action|Complete|alice", "bus|P3|Part|PART-3|Part|In Work|alice",
        "rel|R8|Realized Change|CA2|P3|CE Stamp=CE1", "rel|R9|Proposed Activities|CA2|P3");
    String user = context.getUser();
    assertEquals(0, RunTrigger.run(context, PROGRAM, "ChangeLogOnFT", "CE1"));
    // P2 is realized under CE1 but not proposed, so it is expected to get a blank Change Id and
    // the Change Controlled attribute set to True.
    assertChangeControlled(context, "P2", "");
    assertEquals("True", context.select("P2", "attribute[Change Controlled]"));
    // P1, proposed and realized by CA1, gets CA1, and its mirror P1M gets the same id.
    assertChangeControlled(context, "P1", "CA1");
    assertChangeControlled(context, "P1M", "CA1");
    // P3 is proposed and realized too, but by the Complete CA2, and is expected to get a blank id.
    assertChangeControlled(context, "P3", "");
    assertEquals(user, context.getUser());
  }

  @Test
  void effectivityObjectsGetABlankChangeIdAndMirrorsFollowTheirObject() throws Exception {
    // D1 is of a type under PLMReference with a config context, P4 is under the Configured Part
    // policy, and P5 is the source of an Effectivity Usage relationship to P2, which P2M mirrors.
    Context context = load("type|Design Reference|PLMReference", "policy|Configured Part|In Work,Released",
        "bus|D1|Design Reference|DR-1|Part|In Work|alice|PLMReference.V_hasConfigContext=TRUE",
        "bus|P4|Part|PART-4|Configured Part|In Work|alice", "bus|P5|Part|PART-5|Part|In Work|alice",
        "rel|R10|Effectivity Usage|P5|P2||Effectivity Framework", "bus|P2M|Part|PART-2M|Part|In Work|alice", "rel|R11|Mirror|P2|P2M");
    for (String item : List.of("D1", "P4", "P5")) {
      // Each item is made both realized under CE1 and proposed by CA1, with relationship ids built
      // from the item (D1R, D1P and so on) so that they do not collide.
      context.load(List.of("rel|" + item + "R|Realized Change|CA1|" + item + "|CE Stamp=CE1", "rel|" + item + "P|Proposed Activities|CA1|" + item));
    }
    assertEquals(0, RunTrigger.run(context, PROGRAM, "ChangeLogOnFT", "CE1"));
    // Although proposed and realized by the In Work CA1, these effectivity objects are expected to
    // get a blank id; D1 also gets authority control.
    assertChangeControlled(context, "D1", "");
    assertEquals("TRUE", context.select("D1", "attribute[PLMReference.V_AuthorityControl]"));
    assertChangeControlled(context, "P4", "");
    assertChangeControlled(context, "P5", "");
    // P2M follows P2, which is realized only, so it gets P2's blank id and Change Controlled True.
    assertChangeControlled(context, "P2M", "");
    assertEquals("True", context.select("P2M", "attribute[Change Controlled]"));
  }

  @Test
  void aStampWithNoChangeActionChangesNothingAndRestoresTheUser() throws Exception {
    Context context = load();
    // Comparing full dumps before and after proves that a stamp with no Realized Change
    // relationship alters no data.
    List<String> before = context.dump();
    String user = context.getUser();
    assertEquals(0, RunTrigger.run(context, PROGRAM, "ChangeLogOnFT", "CE9"));
    assertEquals(before, context.dump());
    assertEquals(user, context.getUser());
  }

  @Test
  void eachActivationVariableLeavesItsKindOfObjectAlone() throws Exception {
    String data = BASE + """
        type|Design Reference|PLMReference
        bus|D1|Design Reference|DR-1|Part|In Work|alice
        rel|R6|Realized Change|CA1|D1|CE Stamp=CE1
        rel|R7|Proposed Activities|CA1|D1
        rel|R8|Realized Change|CA1|P1|CE Stamp=CE1
        """;
    // runWithEnvironment clears every other ECM_ variable, so the two runs differ only in the one
    // variable set.
    List<String> output = runWithEnvironment("ECM_ActiveUCCIRPC", "1", data, PROGRAM, "ChangeLogOnFT", "CE1");
    assertTrue(output.contains("return: 0"));
    Context irpc = printedData(output);
    // With ECM_ActiveUCCIRPC set, D1 is expected to get no Change Control interface, yet authority
    // control is still set, while the parts are handled as usual.
    assertEquals("FALSE", irpc.select("D1", "interface[Change Control]"));
    assertEquals("TRUE", irpc.select("D1", "attribute[PLMReference.V_AuthorityControl]"));
    assertChangeControlled(irpc, "P1", "CA1");
    assertChangeControlled(irpc, "P2", "");

    Context er = printedData(runWithEnvironment("ECM_ActiveUCCER", "1", data, PROGRAM, "ChangeLogOnFT", "CE1"));
    // With ECM_ActiveUCCER set, the reverse is expected: D1 is change controlled with CA1, and the
    // parts only get Change Controlled True.
    assertChangeControlled(er, "D1", "CA1");
    for (String part : List.of("P1", "P2")) {
      assertEquals("FALSE", er.select(part, "interface[Change Control]"));
      assertEquals("", er.select(part, "attribute[Change Id]"));
      assertEquals("True", er.select(part, "attribute[Change Controlled]"));
    }
  }
}
