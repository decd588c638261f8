/*
 * Starts the client as a separate process through Client for each case. It checks startup options,
 * the banner, script arguments, exit codes, login handling, old history migration and piped input.
 * LOGIN is the connect string used for hr throughout.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlCliTest {
  static final String LOGIN = "hr/hr@localhost:1521/orcl";

  @TempDir
  Path dir;

  @Test
  void versionHelpAndBadOption() throws Exception {
    Client c = new Client(dir);
    // -version exits 0 after printing one release-and-build line.
    assertEquals(0, c.run("", "-version").exitCode);
    assertTrue(c.output.matches("SQLcl: Release \\S+ Production Build: \\S+\\s*"), c.output);
    c.run("", "-help");
    assertTrue(c.output.contains("Usage: sql [options] [logon | /nolog] [start]"), c.output);
    // An unknown option, or a -proxy value the client rejects, exits 1 and prints the error before
    // the usage text.
    assertEquals(1, c.run("", "-nosuch", LOGIN).exitCode);
    assertTrue(c.output.startsWith("Invalid option or value: -nosuch\n\nUsage:"), c.output);
    assertEquals(1, c.run("", "-proxy", "h:1", LOGIN).exitCode);
    assertTrue(c.output.startsWith("Invalid option or value: -proxy"), c.output);
  }

  @Test
  void bannerUnlessSilent() throws Exception {
    Client c = new Client(dir);
    assertTrue(c.run("", "/nolog").output.contains("Copyright (c)"), c.output);
    assertFalse(c.run("", "-silent", "/nolog").output.contains("Copyright (c)"), c.output);
  }

  @Test
  void scriptWithArgumentsEndsWithItsExitCode() throws Exception {
    Client c = new Client(dir);
    // main.sql receives 5000 and 'Ann Lee' as &1 and &2; the quotes keep the two words one
    // argument, and the nested script gets it as its own &1.
    c.write("main.sql", "create table emp(id number(10), name varchar2(20));\ninsert into emp values (&1, '&2');\n"
        + "select * from emp;\n@nested \"&2\"\nexit 3\n");
    c.write("nested.sql", "prompt nested got &1\n");
    // exit 3 at the end of the script becomes the process exit code.
    assertEquals(3, c.run("", "-s", LOGIN, "@main.sql", "5000", "'Ann Lee'").exitCode, c.output);
    assertEquals("Connected.\n\nTable EMP created.\n\n1 row inserted.\n\nID   NAME\n---- -------\n5000 Ann Lee\n\n1 row selected. \n"
        + "nested got Ann Lee\n", c.output);
  }

  @Test
  void sqlerrorExitsWithTheSqlcode() throws Exception {
    Client c = new Client(dir);
    // Exit codes keep only their low eight bits, so sqlcode 942 exits as 942 % 256 = 174. Without
    // whenever sqlerror, exit sql.sqlcode after a later successful select gives 0.
    assertEquals(942 % 256, c.run("whenever sqlerror exit sql.sqlcode\nselect * from nosuch;\nprompt not here\n", "-s", LOGIN).exitCode);
    assertEquals(0, c.run("select * from nosuch;\nselect 1 from dual;\nexit sql.sqlcode\n", "-s", LOGIN).exitCode);
  }

  @Test
  void failedLoginEndsWithOne() throws Exception {
    Client c = new Client(dir);
    c.run("exit\n", "-s", LOGIN);
    // A wrong password reports ORA-01017 and exits 1.
    assertEquals(1, c.run("", "-s", "hr/wrong@localhost:1521/orcl").exitCode);
    assertTrue(c.output.contains("Error Message = ORA-01017: invalid username/password; logon denied"), c.output);
  }

  @Test
  void nologRunsLoginSqlFromSqlpath() throws Exception {
    Client c = new Client(dir);
    Files.createDirectories(dir.resolve("path"));
    c.write("path/login.sql", "prompt login.sql ran\n");
    // SQLPATH points at the folder holding login.sql, which runs even under /nolog; the missing
    // start script then reports SP2-0310.
    c.run("", Map.of("SQLPATH", dir.resolve("path").toString()), "-s", "/nolog", "@missing.sql");
    assertEquals("login.sql ran\nSP2-0310: unable to open file \"missing.sql\"\n", c.output);
  }

  @Test
  void firstLineOfScriptIsTheLogin() throws Exception {
    Client c = new Client(dir);
    // With no login given, a first script line of the form user/password is used to connect, and
    // exit 5 ends the run.
    c.write("first.sql", "hr/hr\nselect user u from dual;\nexit 5\n");
    assertEquals(5, c.run("", "-s", "@first.sql").exitCode, c.output);
    assertTrue(c.output.contains("U\n--\nHR\n"), c.output);
    // a first line that is no login leaves the login to the prompt
    c.write("plain.sql", "select user u from dual;\nexit 6\n");
    // hr and hr on standard input answer the user name and password prompts.
    assertEquals(6, c.run("hr\nhr\n", "-s", "@plain.sql").exitCode, c.output);
  }

  @Test
  void oldHistoryIsMigratedAsUtf8WhateverTheLocale() throws Exception {
    Client c = new Client(dir);
    Files.createDirectories(dir.resolve(".sqlplus"));
    c.write(".sqlplus/history.xml", "<history><historyItem><original>select 'café' from dual</original><timestamp/><timing/>"
        + "</historyItem><historyItem><original/></historyItem></history>");
    // LC_ALL=C sets a locale that is not UTF-8, yet the migrated log must still hold é. The item
    // with an empty original still yields a row with an empty line.
    c.run("exit\n", Map.of("LC_ALL", "C"), "-s", "/nolog");
    String log = Files.readString(dir.resolve(".sqlcl/history.log"));
    assertTrue(log.matches("(?s)\\S+:\\d+:0:S:select 'café' from dual\n\\S+:0:0:S:\n"), log + c.output);
  }

  @Test
  void pipedInputRunsAsOneScript() throws Exception {
    Client c = new Client(dir);
    // Standard input holds the whole session and runs as one script: prompt prints café, the
    // two-line select runs, list shows the buffer, and exit 2 sets the exit code.
    c.run("prompt café\nselect 1 one,\n  2 two from dual;\nlist\nexit 2\n", "-s", LOGIN);
    assertEquals(2, c.exitCode);
    assertTrue(c.output.startsWith("Connected.\ncafé\n"), c.output);
    assertTrue(c.output.endsWith("ONE TWO\n--- ---\n1   2\n\n1 row selected. \n  1  select 1 one,\n  2*   2 two from dual\n"), c.output);
  }
}
