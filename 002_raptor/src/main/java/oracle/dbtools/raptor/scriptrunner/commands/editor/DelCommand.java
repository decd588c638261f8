/*
 * Handles DEL by asking ListCommand.range for the lines to remove, defaulting to the current line,
 * then deleting them one at a time.
 */
package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.sql.Connection;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * DEL [n | m n | * | LAST]: deletes lines of the SQL buffer, the current line when none is given
 */
public class DelCommand extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    IBuffer buf = ctx.getSQLPlusBuffer().getBufferSafe();
    // range writes its own message and returns null for an empty buffer or an invalid range.
    int[] lines = ListCommand.range(ctx, cmd.getSql().trim().split("\\s+"), buf, true);
    if (lines == null) {
      return true;
    }
    int from = lines[0];
    int to = lines[1];
    for (int i = to; i >= from; i--) {
      buf.delete(i);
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
