/*
 * Stand-in: its document store (SODA) is a facility of the database server that the stand-in database
 * can't have. The command is recognised and answers that the database offers no such facility.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.AForAllStmtsCommand;

/**
 * SODA ...: answers that the connected database offers no SODA facility
 */
public class SODACmd extends AForAllStmtsCommand {

  public SODACmd() {
    super(SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
  }

  @Override
  protected boolean doHandleCmd(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // The first word is compared ignoring case. Anything else returns false so other listeners can
    // take it.
    if (!cmd.getSql().trim().split("\\s+")[0].equalsIgnoreCase("SODA")) {
      return false;
    }
    // Handled either way. Without a connection, only the not-connected message is shown.
    ctx.write(conn == null ? "SP2-0640: Not connected\n" : "SODA: the connected database offers no such facility\n");
    return true;
  }
}
