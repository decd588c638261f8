/*
 * Handles SET and SHOW SQLPLUSCOMPATIBILITY, storing the release text in the context. SHOW prints
 * 19.0.0 when nothing has been set.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET SQLPLUSCOMPATIBILITY x.y.z: the release whose behaviour the client keeps; SHOW SQLPLUSCOMPATIBILITY
 */
public class SetSQLPlusCompatability extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    if (words[0].toLowerCase().startsWith("sho")) {
      Object release = ctx.getProperty("sqlcl.sqlpluscompatibility");
      ctx.write("sqlpluscompatibility " + (release != null ? release : "19.0.0") + "\n");
    } else if (words.length == 3 && words[2].matches("\\d+(\\.\\d+){0,2}")) {
      ctx.putProperty("sqlcl.sqlpluscompatibility", words[2]);
    } else {
      ctx.write("Usage: SET SQLPLUSCOMPATIBILITY x.y.z\n");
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
