/*
 * Stand-in for the host kernel's trigger runner, which cannot be had here. It does the kernel's
 * part and no more: loads a data file into a new Context, creates PROGRAM_mxJPO, calls
 * METHOD(context, args) as a business event would, commits a transaction left open, and prints
 * the notices, the mails, the returned value and the data as it now stands.
 *
 * Usage: RunTrigger DATAFILE PROGRAM METHOD [ARG...]
 */
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import matrix.db.Context;

public class RunTrigger {
  public static void main(String[] args) {
    Context context = new Context();
    try {
      context.load(Files.readAllLines(Path.of(args[0])));
      int result = run(context, args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
      print(context);
      System.out.println("return: " + result);
      context.dump().forEach(System.out::println);
    } catch (Exception e) {
      print(context);
      System.out.println("Error: " + e.getMessage());
      System.out.flush();
      System.exit(1);
    }
  }

  /** Calls the trigger method as the kernel does and commits the transaction that it left open. */
  public static int run(Context context, String program, String method, String... args) throws Exception {
    Object trigger = Class.forName(program + "_mxJPO").getConstructor().newInstance();
    try {
      int result = (Integer) trigger.getClass().getMethod(method, Context.class, String[].class).invoke(trigger, context, args);
      if (context.isTransactionActive()) {
        context.commit();
      }
      return result;
    } catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  private static void print(Context context) {
    context.notices.forEach(notice -> System.out.println("notice: " + notice));
    context.mails.forEach(mail -> System.out.println("mail " + mail));
  }
}
