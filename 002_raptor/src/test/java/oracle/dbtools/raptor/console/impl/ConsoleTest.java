/*
 * Drives the console built by ConsoleService.builder on piped streams. A Session starts a daemon
 * thread that loops on readCommand and queues each command, while the test writes keystrokes into
 * the pipe and takes commands off the queue. Before each test, home points user.home, user.dir and
 * console.history.file at the temporary folder, and restore puts the old values back afterwards.
 * History logs and old history files therefore live only in that folder. The cases cover
 * multi-line input and Ctrl-C, history migration, limits and the log format, plus highlighting,
 * completion, the status bar and key map help.
 */
package oracle.dbtools.raptor.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jline.keymap.KeyMap;
import org.jline.terminal.Terminal.Signal;
import org.jline.utils.InfoCmp;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.HighlighterService.InputType;
import oracle.dbtools.raptor.console.HistoryItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The console as SqlCli builds it, on streams: keys are typed into it while it reads commands
 */
class ConsoleTest {
  @TempDir
  Path dir;
  /**
   * Holds the three old values in the order home reads them; restore relies on index i matching
   * its own names array, and a null entry means the property was unset.
   */
  private final List<String> saved = new ArrayList<>();

  @BeforeEach
  void home() {
    for (String p : new String[] { "user.home", "user.dir", "console.history.file" }) {
      saved.add(System.getProperty(p));
    }
    System.setProperty("user.home", dir.toString());
    System.setProperty("user.dir", dir.toString());
    System.setProperty("console.history.file", dir.resolve("history.log").toString());
  }

  @AfterEach
  void restore() {
    String[] names = { "user.home", "user.dir", "console.history.file" };
    for (int i = 0; i < names.length; i++) {
      // An absent property is cleared rather than set, because System.setProperty rejects a null
      // value.
      if (saved.get(i) == null) {
        System.clearProperty(names[i]);
      } else {
        System.setProperty(names[i], saved.get(i));
      }
    }
  }

  /** A console reading commands on a thread; keys typed reach it one burst at a time */
  static class Session implements AutoCloseable {
    /**
     * Keystrokes written here reach the console through the PipedInputStream connected to it in
     * the constructor.
     */
    final PipedOutputStream keys = new PipedOutputStream();
    final SqlclConsole console;
    /**
     * Holds at most 20 commands; add throws IllegalStateException if twenty wait unread.
     */
    final BlockingQueue<ConsoleService.Command> commands = new ArrayBlockingQueue<>(20);

    Session(ScriptRunnerContext ctx) throws IOException {
      console = (SqlclConsole) ConsoleService.builder().streams(new PipedInputStream(keys), new ByteArrayOutputStream()).build();
      console.setScriptRunnerContext(ctx);
      Thread reader = new Thread(() -> {
        ConsoleService.Command c;
        // The loop ends when readCommand returns null. The daemon flag keeps a reader still
        // blocked on input from holding the JVM open.
        while ((c = console.readCommand("SQL> ", (String) null)) != null) {
          commands.add(c);
        }
      });
      reader.setDaemon(true);
      reader.start();
    }

    void type(String text) throws Exception {
      // Each burst waits 400 ms before it is written.
      Thread.sleep(400);
      keys.write(text.getBytes());
      keys.flush();
    }

    ConsoleService.Command next() throws InterruptedException {
      // Fails the test after ten seconds instead of hanging when no command arrives.
      ConsoleService.Command c = commands.poll(10, TimeUnit.SECONDS);
      assertTrue(c != null, "no command read");
      return c;
    }

    /** as the client's exit does, the history is saved */
    public void close() throws IOException {
      // History is saved before the pipe and console close; later sessions and HistoryLogs.read in
      // these tests read the saved log.
      console.getHistoryService().saveHistory();
      keys.close();
      console.close();
    }
  }

  @Test
  void statementOverSeveralLinesAndCtrlC() throws Exception {
    try (Session s = new Session(new ScriptRunnerContext())) {
      s.type("select 1\n");
      s.type("from dual;\n");
      // The first line has no terminator, so both lines come back as one command, and multiLine
      // keeps them as separate lines.
      assertEquals(List.of("select 1", "from dual;"), s.next().multiLine());
      s.type("abc");
      Thread.sleep(400);
      // The INT signal drops the half-typed abc, so the next command read is show user alone.
      s.console.getReader().getTerminal().raise(Signal.INT);
      s.type("show user\n");
      assertEquals("show user", s.next().completedLine());
    }
  }

  @Test
  void historyIsKeptAndMigratedOnce() throws Exception {
    // An old-style history file under .sqlplus in the temporary home, holding one failed item, is
    // what the first session migrates.
    Files.createDirectories(dir.resolve(".sqlplus"));
    Files.writeString(dir.resolve(".sqlplus/history.xml"), "<history><historyItem><original>select 'old' from dual</original>"
        + "<timing>12</timing><failure>true</failure></historyItem></history>");
    try (Session s = new Session(new ScriptRunnerContext())) {
      s.type("select 1 from dual;\n");
      s.next().onComplete(42, true);
      // The migrated item comes first, ahead of the command typed in this session.
      assertEquals("select 'old' from dual", s.console.getHistoryService().items().get(0).line());
    }
    // With the old file gone, the second session still finds both items, so the migrated entry
    // persisted in the new log.
    Files.delete(dir.resolve(".sqlplus/history.xml"));
    try (Session s = new Session(new ScriptRunnerContext())) {
      // The up-arrow sequence comes from the terminal's capability table and recalls the last
      // entry, which is the command typed in the first session.
      s.type(KeyMap.key(s.console.getReader().getTerminal(), InfoCmp.Capability.key_up) + "\n");
      assertEquals("select 1 from dual;", s.next().line());
      assertEquals(2, s.console.getHistoryService().items().size());
      // The 42 passed to onComplete in the first session was saved with that entry.
      assertEquals(42, s.console.getHistoryService().items().get(1).durationMillis());
    }
  }

  @Test
  void highlightingCompletionStatusBarAndKeyMap() throws Exception {
    Files.writeString(dir.resolve("script.sql"), "");
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    // An in-memory H2 database with an employees table gives completion a table name to find.
    ctx.setCurrentConnection(DriverManager.getConnection("jdbc:h2:mem:console;MODE=Oracle", "sa", ""));
    ctx.getCurrentConnection().createStatement().execute("create table employees(id int)");
    try (Session s = new Session(ctx)) {
      String styled = s.console.getHighlighterService().hightlightText("select 'a', 1 from t -- c");
      // Escape characters are replaced with ~ in the failure message so it stays readable.
      assertTrue(styled.startsWith("\u001B[36;1mselect\u001B[0m"), styled.replace('\u001B', '~'));
      assertTrue(styled.contains("\u001B[33m'a'") && styled.contains("\u001B[35m1") && styled.contains("\u001B[32m-- c"), styled);
      // An anonymous subclass sets the keyword style in its initializer. With bold off, underline
      // and red come out as a single escape before the text, and the reset code is stripped before
      // comparing.
      assertEquals("~[4;31mkey", new SqlclHighlighter() {
        {
          setUnderline(InputType.KEYWORD, true);
          setForegroundColor(InputType.KEYWORD, TerminalColor.RED);
          setBold(InputType.KEYWORD, false);
        }
      }.styleText(InputType.KEYWORD, "key").replace("\u001B[0m", "").replace('\u001B', '~'));
      // Tab completes sel to select and emp to employees from the connected schema; the completed
      // word is followed by a space, hence the space before the semicolon.
      s.type("sel\t1 from emp\t;\n");
      assertEquals("select 1 from employees ;", s.next().line());
      // File completion finds script.sql, created in the folder that home made user.dir.
      s.type("@scr\t\n");
      assertEquals("@script.sql ", s.next().line());
      SqlclStatusBar bar = s.console.getStatusBarService();
      bar.setDefaultComponents(List.of("editmode", "linecol", "cwd"));
      bar.setToDefault();
      bar.setEnabled(true);
      // The components render in the given order, separated by |: edit mode vi, line:column with
      // any column, then the working directory.
      assertTrue(bar.text().toString().matches("vi \\| 1:\\d+ \\| " + java.util.regex.Pattern.quote(dir.toString())), bar.text().toString());
      Map<String, String> keys = s.console.getKeyMapHelp(ConsoleService.KeyMapType.EMACS);
      assertEquals("Moves the cursor to the start of the line", keys.get("^A"));
      assertTrue(keys.get("^<RIGHT>").contains("right"), keys.toString());
    }
  }

  @Test
  void historyKeepsOneRowPerCommandWithinItsLimit() throws Exception {
    StringBuilder old = new StringBuilder();
    // Writes 120 rows in the log's colon-separated row format, each starting with a random UUID,
    // which is more than the 100 entries loaded.
    for (int i = 0; i < 120; i++) {
      old.append(java.util.UUID.randomUUID()).append(":1:0:S:prompt ").append(i).append('\n');
    }
    Files.writeString(dir.resolve("history.log"), old);
    try (Session s = new Session(new ScriptRunnerContext())) {
      // Only 100 of the 120 rows are loaded into memory.
      assertEquals(100, s.console.getHistoryService().items().size());
      s.type("prompt a; prompt b\n");
      ConsoleService.Command twoStatements = s.next();
      // Two completions for a line holding two statements still leave one entry.
      twoStatements.onComplete(1, true);
      twoStatements.onComplete(2, true);
      // With select blacklisted, the failing select is not recorded and does not mark the entry
      // before it as failed.
      s.console.getHistoryService().setBlacklist(List.of("select"));
      s.type("select 1 from nosuch;\n");
      s.next().onComplete(3, false);
      // the blacklisted failure leaves the entry before it alone
      HistoryItem last = s.console.getHistoryService().items().get(99);
      assertEquals("prompt a; prompt b", last.line());
      assertTrue(!last.failed());
    }
    List<String> rows = new ArrayList<>();
    new HistoryLogs().read(dir.resolve("history.log"), row -> rows.add(row.line()));
    // The file on disk keeps every row, the 120 old ones plus the new one, even though memory
    // holds 100; the blacklisted select adds none.
    assertEquals(121, rows.size());
  }

  @Test
  void historyLogsRoundTripAndErrors() throws Exception {
    HistoryLogs logs = new HistoryLogs();
    Path file = dir.resolve("h.log");
    Files.writeString(file, "not:a:row\n");
    List<HistoryLogs.LogRow> rows = new ArrayList<>();
    try (Session s = new Session(new ScriptRunnerContext())) {
      // The Java literal types a:b\\c with two backslashes, so the row format must carry both
      // colons and backslashes intact.
      s.type("select 'a:b\\\\c' from dual\n");
      s.type(";\n");
      s.next().onComplete(7, false);
    }
    logs.read(dir.resolve("history.log"), rows::add);
    // The two typed lines are stored as one row joined by a newline, and the false passed to
    // onComplete gives status FAILED.
    assertEquals("select 'a:b\\\\c' from dual\n;", rows.get(0).line());
    assertEquals(HistoryLogs.LogRowStatus.FAILED, rows.get(0).status());
    rows.clear();
    // A row that does not fit the format is skipped rather than failing the read.
    logs.read(file, rows::add);
    assertTrue(rows.isEmpty());
    Files.createDirectories(dir.resolve(".sqlplus"));
    Files.writeString(dir.resolve(".sqlplus/history.xml"), "<history><unclosed>");
    // Malformed old history XML makes migrate throw IOException.
    assertThrows(IOException.class, () -> logs.migrate(dir.resolve("new.log")));
    // no partial log stays to stop a later migration
    assertFalse(Files.exists(dir.resolve("new.log")));
  }
}
