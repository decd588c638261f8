/*
 * SET TIME and SHOW TIME are passed to SetSQLPrompt.onOff, which keeps the sqlcl.time property;
 * SetSQLPrompt's end event reads that property to put the time before the prompt.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET TIME ON|OFF: shows the time before the prompt; SHOW TIME
 */
public class SetTime extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    return SetSQLPrompt.onOff(ctx, cmd, "sqlcl.time", "time");
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
