/*
 * Stand-in: its REST data service (REST) is a facility of the database server that the stand-in database
 * can't have. The command is recognised and answers that the database offers no such facility.
 */
package oracle.dbtools.raptor.scriptrunner.commands.rest;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.AForAllStmtsCommand;

/**
 * REST ...: answers that the connected database offers no REST facility
 */
public class RESTCommand extends AForAllStmtsCommand {

  public RESTCommand() {
    super(SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
  }

  @Override
  protected boolean doHandleCmd(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // Returns false for any statement whose first word is not REST, so this handler takes only
    // REST.
    if (!cmd.getSql().trim().split("\\s+")[0].equalsIgnoreCase("REST")) {
      return false;
    }
    // Without a connection it gives the same SP2-0640 as other commands.
    ctx.write(conn == null ? "SP2-0640: Not connected\n" : "REST: the connected database offers no such facility\n");
    return true;
  }
}
