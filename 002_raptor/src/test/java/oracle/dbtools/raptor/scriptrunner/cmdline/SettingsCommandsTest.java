/*
 * Checks SET and SHOW for encoding, time, embedded, compatibility, exit commit and long
 * identifiers, then code scanning, HELP, PROMPT substitution, the SHOW topics and INFO on a table.
 * Each case runs the client in its own process and matches the output.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsCommandsTest {
  @TempDir
  Path dir;

  @Test
  void settingsAndTheirShow() throws Exception {
    // The character set part of NLS_LANG gives the starting encoding, shown as ISO-8859-1. set
    // flagger off prints nothing.
    Client c = new Client(dir).run("show encoding\nset encoding nosuch\nset encoding UTF-8\nshow encoding\nset time on\nshow time\n"
        + "set embedded on\nshow embedded\nset sqlpluscompatibility 12.2.0\nshow sqlpluscompatibility\nset sqlpluscompatibility x\n"
        + "set flagger off\nset exitcommit off\nshow exitcommit\nset 12.1longidentifier on\nshow 12.1longidentifier\n", Map.of("NLS_LANG", "AMERICAN_AMERICA.WE8ISO8859P1"), "-s", "/nolog");
    assertEquals("Encoding: ISO-8859-1\nUnknown encoding: nosuch\nEncoding: UTF-8\ntime ON\nembedded ON\nsqlpluscompatibility 12.2.0\n"
        + "Usage: SET SQLPLUSCOMPATIBILITY x.y.z\nexitcommit OFF\n12.1longidentifier ON\n", c.output);
  }

  @Test
  void codescanWarnsBeforeRunning() throws Exception {
    Client c = new Client(dir).run("set codescan on\nshow codescan\nselect 1 from;\nset codescan off\nselect 2 from;\n", "-s", "/nolog");
    assertEquals("codescan ON\nCodescan warning at line 1, column 14: Syntax error at line 1, column 14: unexpected \";\", expected '(' identifier\n"
        + "SP2-0640: Not connected\nSP2-0640: Not connected\n", c.output);
  }

  @Test
  void helpPromptAndShowTopics() throws Exception {
    // prompt substitutes the defined who, show version begins with the release line, and show
    // drivers lists each driver with its version.
    Client c = new Client(dir).run("help\nhelp list\nhelp nosuch\ndefine who = world\nprompt hello &who\nshow version\nshow drivers\n"
        + "show extensions\n", "-s", "/nolog");
    assertTrue(c.output.startsWith("For help on a command, type HELP command."), c.output);
    assertTrue(c.output.contains("\nLIST [n | m n | * | LAST]\n  lists lines of the buffer\nNo help on \"nosuch\"\nhello world\n"
        + "SQLcl: Release "), c.output);
    assertTrue(c.output.contains("oracle.jdbc.OracleDriver 19.0\n"), c.output);
    assertTrue(c.output.endsWith("No extensions registered\n"), c.output);
  }

  @Test
  void infoOnATable() throws Exception {
    Client c = new Client(dir);
    // info emp before connecting gets Not connected. After the create, it lists columns with type
    // and nullability and the indexes, and a regex matches the primary key index because part of
    // its name is generated.
    c.run("info emp\nconnect hr/hr@localhost:1521/orcl\ncreate table emp(id number(5) primary key, name varchar2(10), sal number(8,2));\n"
        + "info emp\ninfo nosuch\n", "-s", "/nolog");
    assertTrue(c.output.startsWith("SP2-0640: Not connected\nConnected.\n\nTable EMP created.\nTABLE: HR.EMP\n\nColumns\n"), c.output);
    assertTrue(c.output.matches("(?s).*\nID +NUMERIC\\(5\\) +No\nNAME +CHARACTER VARYING\\(10\\) +Yes\n"
        + "SAL +NUMERIC\\(8,2\\) +Yes\n\nIndexes\n.*\n" + "PRIMARY_KEY_\\w+ +ID\nObject nosuch not found\n"), c.output);
  }
}
