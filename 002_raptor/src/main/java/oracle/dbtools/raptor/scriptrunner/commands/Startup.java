/*
 * Handles STARTUP through OracleDriver for a SYSDBA session, using Shutdown.sysdbaUrl for the
 * connection checks. A running database is refused unless the mode is FORCE, which first does an
 * abort shutdown. The messages follow the stages: NOMOUNT stops after the instance line and MOUNT
 * after the mounted line. Only OPEN and FORCE start the database and open a new connection from
 * the saved properties, which becomes the context's current connection.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.OracleDriver;

/**
 * STARTUP [FORCE|NOMOUNT|MOUNT|OPEN]: starts the database a SHUTDOWN closed, for a session
 * connected AS SYSDBA, whose connection is opened again; FORCE shuts it down first
 */
public class Startup extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    // A missing mode means OPEN; more than one argument gives the usage message.
    String mode = words.length > 1 ? words[1].toUpperCase() : "OPEN";
    if (words.length > 2 || !mode.matches("FORCE|NOMOUNT|MOUNT|OPEN")) {
      ctx.write("Usage: STARTUP [FORCE|NOMOUNT|MOUNT|OPEN]\n");
      return true;
    }
    String url = Shutdown.sysdbaUrl(ctx);
    if (url == null) {
      return true;
    }
    try {
      // FORCE on a database that is already down simply starts it; on a running one it first shuts
      // down with the abort flag, as SHUTDOWN ABORT does.
      if (mode.equals("FORCE") && !OracleDriver.isDown(url)) {
        OracleDriver.shutdown(url, true);
      } else if (!OracleDriver.isDown(url)) {
        ctx.write("ORA-01081: cannot start already-running ORACLE - shut it down first\n");
        return true;
      }
      ctx.write("ORACLE instance started.\n");
      // NOMOUNT and MOUNT return after their messages without calling OracleDriver.startup.
      if (mode.equals("NOMOUNT")) {
        return true;
      }
      ctx.write("Database mounted.\n");
      if (mode.equals("MOUNT")) {
        return true;
      }
      OracleDriver.startup(url);
      // The connection info property is cast to Properties; sysdbaUrl has already checked that it
      // is set.
      Connection session = DriverManager.getConnection(url, (Properties) ctx.getProperty("script.runner.connection.info"));
      // Autocommit is on only when the saved property is Boolean.TRUE.
      session.setAutoCommit(Boolean.TRUE.equals(ctx.getProperty("script.runner.autocommit")));
      ctx.setCurrentConnection(session);
      ctx.write("Database opened.\n");
    } catch (SQLException e) {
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
