/*
 * Stand-in: its debugger (ORADEBUG) is a facility of the database server that the stand-in database
 * can't have. The command is recognised and answers that the database offers no such facility.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.AForAllStmtsCommand;

/**
 * ORADEBUG ...: answers that the connected database offers no ORADEBUG facility
 */
public class OraDebug extends AForAllStmtsCommand {

  public OraDebug() {
    super(SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
  }

  @Override
  protected boolean doHandleCmd(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // The first word is compared ignoring case. Anything else returns false so other listeners can
    // take it.
    if (!cmd.getSql().trim().split("\\s+")[0].equalsIgnoreCase("ORADEBUG")) {
      return false;
    }
    // Handled either way. Without a connection, only the not-connected message is shown.
    ctx.write(conn == null ? "SP2-0640: Not connected\n" : "ORADEBUG: the connected database offers no such facility\n");
    return true;
  }
}
