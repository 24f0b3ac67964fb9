import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import matrix.db.Context;

/** What the trigger tests share: their data, loaded as RunTrigger loads a file, and the runs. */
class Jobs {
  static final String ECM = "UnifiedChangeActionECMTriggers";
  static final String USER = "UnifiedChangeActionECMUserActionTriggers";
  static final String BUNDLE = "emxEnterpriseChangeMgtStringResource";

  /** CA1 In Work under CO1 In Work: P1 proposed, P2 realized under CE1, a reviewer, a route. */
  static final String BASE = """
      policy|Change Action|Prepare,In Work,On Hold,In Approval,Complete
      policy|Change Order|Prepare,In Work,In Approval,Approved,Complete
      policy|Part|In Work,Frozen,Approved,Released
      policy|Route|Define,In Process,Complete
      bus|PER1|Person|alice|Person|Active|alice|Role=Leader
      bus|CO1|Change Order|CO-1|Change Order|In Work|alice
      bus|CA1|Change Action|CA-1|Change Action|In Work|alice
      bus|P1|Part|PART-1|Part|In Work|alice
      bus|P2|Part|PART-2|Part|In Work|alice
      bus|RT1|Route|RT-1|Route|In Process|alice
      rel|R1|Change Action|CO1|CA1
      rel|R2|Proposed Activities|CA1|P1
      rel|R3|Realized Change|CA1|P2|CE Stamp=CE1
      rel|R4|Change Reviewer|CA1|PER1
      rel|R5|Object Route|CA1|RT1
      """;

  /** Runs a test once through each ECM program. */
  @Retention(RetentionPolicy.RUNTIME)
  @ParameterizedTest
  @ValueSource(strings = {ECM, USER})
  @interface BothPrograms {
  }

  /** The base data with the given lines, of which a line for an id already there replaces it. */
  static Context load(String... lines) {
    List<String> data = new ArrayList<>(BASE.lines().toList());
    for (String line : lines) {
      data.removeIf(old -> key(old).equals(key(line)));
    }
    data.addAll(List.of(lines));
    Context context = new Context();
    context.load(data);
    return context;
  }

  /** The kind and id of a data line. */
  private static String key(String line) {
    return line.replaceFirst("^([^|]*\\|[^|]*).*", "$1");
  }

  /** Runs RunTrigger in a child JVM with one environment variable set, and returns what it printed. */
  static List<String> runWithEnvironment(String variable, String value, String data, String... args) throws Exception {
    Path file = Files.createTempFile("data", ".txt");
    Files.writeString(file, data);
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "RunTrigger", file.toString()));
    command.addAll(List.of(args));
    ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
    builder.environment().keySet().removeIf(name -> name.startsWith("ECM_"));
    builder.environment().put(variable, value);
    Process process = builder.start();
    List<String> output = new String(process.getInputStream().readAllBytes()).lines().toList();
    process.waitFor();
    Files.delete(file);
    return output;
  }

  /** The data lines of a run's output, loaded into a new Context. */
  static Context printedData(List<String> output) {
    Context context = new Context();
    context.load(output.stream().filter(line -> line.matches("(policy|type|bus|rel|rpe)\\|.*")).toList());
    return context;
  }
}
