/*
 * Handles SHUTDOWN through OracleDriver for the current session's database. It checks the mode
 * word, then calls sysdbaUrl, which Startup shares, to require a connected session whose
 * _PRIVILEGE is AS SYSDBA. An already-down database gives ORA-01034. Otherwise pending work is
 * committed unless the mode is ABORT, the driver shuts the database down, and the stage messages
 * are written.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.OracleDriver;

/**
 * SHUTDOWN [NORMAL|IMMEDIATE|TRANSACTIONAL|ABORT]: closes the database, for a session connected AS
 * SYSDBA; other connects then fail with ORA-01034
 */
public class Shutdown extends CommandListener {

  /** The URL of the session's database when it is connected as SYSDBA, else null after saying why */
  static String sysdbaUrl(ScriptRunnerContext ctx) {
    // Both the URL and the connection info properties must be set to count as connected; missing
    // either one gives SP2-0640.
    Object url = ctx.getProperty("script.runner.connection.url");
    if (url == null || ctx.getProperty("script.runner.connection.info") == null) {
      ctx.write("SP2-0640: Not connected\n");
      return null;
    }
    // The _PRIVILEGE map value must be exactly "AS SYSDBA"; any other value, including null, gives
    // ORA-01031.
    if (!"AS SYSDBA".equals(ctx.getMap().get("_PRIVILEGE"))) {
      ctx.write("ORA-01031: insufficient privileges\n");
      return null;
    }
    return url.toString();
  }

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    // A missing mode means NORMAL; the mode matches in any case, and more than one argument gives
    // the usage message.
    String mode = words.length > 1 ? words[1].toUpperCase() : "NORMAL";
    if (words.length > 2 || !mode.matches("NORMAL|IMMEDIATE|TRANSACTIONAL|ABORT")) {
      ctx.write("Usage: SHUTDOWN [NORMAL|IMMEDIATE|TRANSACTIONAL|ABORT]\n");
      return true;
    }
    String url = sysdbaUrl(ctx);
    if (url == null) {
      return true;
    }
    if (OracleDriver.isDown(url)) {
      ctx.write("ORA-01034: ORACLE not available\n");
      return true;
    }
    try {
      // The commit runs only on an open connection with autocommit off, and ABORT skips it.
      if (conn != null && !conn.isClosed() && !conn.getAutoCommit() && !mode.equals("ABORT")) {
        conn.commit();
      }
      // The boolean asks the driver for an abort shutdown; ABORT also gets the shorter message,
      // without the closed and dismounted lines.
      OracleDriver.shutdown(url, mode.equals("ABORT"));
      ctx.write(mode.equals("ABORT") ? "ORACLE instance shut down.\n" : "Database closed.\nDatabase dismounted.\nORACLE instance shut down.\n");
    } catch (SQLException e) {
      // A failure from either the commit or the driver call is reported only as its message.
      ctx.write(e.getMessage() + "\n");
    }
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
