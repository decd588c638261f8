package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET EMBEDDED ON|OFF: each report starts where the last one ended, not on a new page; SHOW EMBEDDED
 */
public class SetEmbedded extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // The shared onOff handles both SET and SHOW under "sqlcl.embedded", and its result is
    // returned as is.
    return SetSQLPrompt.onOff(ctx, cmd, "sqlcl.embedded", "embedded");
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
