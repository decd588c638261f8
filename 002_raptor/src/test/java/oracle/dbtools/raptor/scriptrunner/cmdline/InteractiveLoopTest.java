/*
 * Runs SqlCli's interactive loop on its own thread against a stream console, feeding lines through
 * a pipe and capturing System.out. From the captured text it checks buffer listing and editing,
 * the HISTORY commands, SET HISTORY, prompt settings and a Ctrl-C cancel. System.out is swapped
 * for the run and restored in finally, which also clears console.history.file. The temporary
 * folder is kept after the test.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.jline.terminal.Terminal.Signal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.impl.SqlclConsole;

/**
 * The interactive loop as SqlCli runs it on a stream console, lines typed one after another
 */
class InteractiveLoopTest {
  @Test
  void statementsBufferHistoryPromptAndInterrupt(@TempDir(cleanup = CleanupMode.NEVER) Path dir) throws Exception {
    // Both system properties point into the temporary folder and stay set for the whole JVM; only
    // console.history.file is cleared in finally.
    System.setProperty("oracle.standin.dir", dir.toString());
    System.setProperty("console.history.file", dir.resolve("history.log").toString());
    PipedOutputStream keys = new PipedOutputStream();
    PipedInputStream in = new PipedInputStream(keys);
    SqlclConsole console = (SqlclConsole) ConsoleService.builder().streams(in, new ByteArrayOutputStream()).build();
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    SqlCli cli = new SqlCli(new String[] { "-s", "hr/hr@localhost:1521/orcl" });
    Thread loop = new Thread(() -> {
      try {
        cli.runSqlcl(console);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    try {
      loop.start();
      for (String line : new String[] { "select 1 a,", " 2 b from dual;", ";", "1", "2 3 c from dual", "l",
          "select x from nosuch;", "history", "history time", "history fails", "history usage", "history 1", "history 99",
          "set history limit x", "input", "where 1 = 0", "", "/", "set history blacklist prompt", "prompt x", "history clear", "history",
          "set sqlprompt \"_USER> \"", "set time on", "select sum(x) from system_range(1, 300000000);" }) {
        Thread.sleep(700);
        keys.write((line + "\n").getBytes());
        keys.flush();
      }
      // the long query runs once what came before it has been answered
      for (int i = 0; i < 100 && !out.toString().contains("History cleared\nHistory:\n  1  history\n"); i++) {
        Thread.sleep(200);
      }
      Thread.sleep(1500);
      // INT during the long query cancels it, which shows as ORA-01013 in the output.
      console.getReader().getTerminal().raise(Signal.INT);
      Thread.sleep(700);
      keys.write("exit\n".getBytes());
      keys.flush();
      // Waits up to 20 seconds for the loop to finish after exit.
      loop.join(20000);
    } finally {
      System.setOut(stdout);
      System.clearProperty("console.history.file");
    }
    String text = out.toString();
    assertTrue(text.contains("A B\n- -\n1 2\n\n1 row selected. \n  1  select 1 a,\n  2*  2 b from dual\n"
        + "\n  1* select 1 a,\n  1  select 1 a,\n  2* 3 c from dual \n"), text);
    assertTrue(text.contains("ORA-01013"), text);
    // HISTORY lists what was typed, with times, failures and uses; HISTORY n fills the buffer
    assertTrue(text.contains("History:\n  1  select 1 a,\n 2 b from dual;\n  2  ;\n"), text);
    // history time prints each entry's elapsed time in parentheses, as two digits, a point and
    // three digits.
    assertTrue(text.matches("(?s).*History:\n  1  \\(\\d\\d\\.\\d{3}\\) select 1 a,.*"), text);
    // history fails lists only the failing select, entry 6, and history usage puts each entry's
    // use count in parentheses.
    assertTrue(text.contains("History:\n  6  select x from nosuch;\nHistory:\n  1  (1) select 1 a,"), text);
    // history 1 loads entry 1 into the buffer and lists it, entry 99 is missing, and set history
    // limit x prints the usage. The input block with where 1 = 0 then selects no rows.
    assertTrue(text.contains("  1  select 1 a,\n  2*  2 b from dual\nHistory entry 99 not found\n"
        + "Usage: SET HISTORY ON|OFF | LIMIT n | FAILS|NOFAILS | BLACKLIST cmd,...\n\nno rows selected\nx\nHistory cleared\nHistory:\n  1  history\n"), text);
    // the prompt follows SET SQLPROMPT and SET TIME
    assertTrue(cli.getScriptRunnerContext().getBasePrompt().matches("\\d\\d:\\d\\d:\\d\\d HR> "), cli.getScriptRunnerContext().getBasePrompt());
  }
}
