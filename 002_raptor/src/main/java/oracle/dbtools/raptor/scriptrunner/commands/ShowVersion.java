/*
 * Prints one line: SqlCli.productName, then ": Release ", then the version and state text from
 * SQLclVersion separated by a space.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.SqlCli;
import oracle.dbtools.versions.SQLclVersion;

/**
 * SHOW VERSION: the client's version
 */
public class ShowVersion extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    ctx.write(SqlCli.productName + ": Release " + SQLclVersion.getSQLclVersion() + " " + SQLclVersion.getSQLclState() + "\n");
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
