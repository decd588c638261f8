/*
 * Runs the client with SHUTDOWN, STARTUP and CONNECT ... AS SYSDBA and checks the whole output. It
 * also checks that ORADEBUG, REST and SODA answer that the database offers no such facility.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseCommandsTest {
  @TempDir
  Path dir;

  @Test
  void shutdownAndStartupAsSysdba() throws Exception {
    // A shutdown by a normal user is refused. As sysdba, startup on a running instance fails, and
    // shutdown immediate stops it. Queries and a non-sysdba login then fail with ORA-01034 until
    // startup mount and startup bring it back, and the committed row is still there.
    Client c = new Client(dir).run("shutdown\ncreate table t(n number);\ninsert into t values (1);\ncommit;\n"
        + "connect hr/hr@localhost:1521/orcl as sysdba\nstartup\nshutdown immediate\nselect n from t;\n"
        + "connect scott/tiger@localhost:1521/orcl\nconnect hr/hr@localhost:1521/orcl as sysdba\nselect n from t;\nstartup mount\nstartup\nselect n from t;\n", "-s", "hr/hr@localhost:1521/orcl");
    assertEquals("Connected.\nORA-01031: insufficient privileges\n\nTable T created.\n\n1 row inserted.\n\nCommit complete.\nConnected.\n"
        + "ORA-01081: cannot start already-running ORACLE - shut it down first\nDatabase closed.\nDatabase dismounted.\n"
        + "ORACLE instance shut down.\n" + down(8) + "Connection failed\n  USER          = scott\n  URL           = jdbc:oracle:thin:@localhost:1521/orcl\n"
        + "  Error Message = ORA-01034: ORACLE not available\nConnected.\n" + down(11) + "ORACLE instance started.\nDatabase mounted.\n"
        + "ORACLE instance started.\nDatabase mounted.\nDatabase opened.\n\nN\n-\n1\n\n1 row selected. \n", c.output);
  }

  /**
   * Builds the error report for select n from t while the instance is down; line is the script
   * line reported, 8 and 11 here.
   */
  private static String down(int line) {
    return "\nError starting at line : " + line + " in command -\nselect n from t\nError report -\nORA-01034: ORACLE not available\n";
  }

  @Test
  void serverFacilitiesTheStandInLacks() throws Exception {
    // ORADEBUG before any connect gets Not connected; once connected, all three commands give the
    // same no-facility wording.
    Client c = new Client(dir).run("oradebug setmypid\nconnect hr/hr@localhost:1521/orcl\noradebug setmypid\nrest modules\nsoda list\n",
        "-s", "/nolog");
    assertEquals("SP2-0640: Not connected\nConnected.\nORADEBUG: the connected database offers no such facility\n"
        + "REST: the connected database offers no such facility\nSODA: the connected database offers no such facility\n", c.output);
  }
}
