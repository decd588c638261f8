/*
 * Adds a line to the SQL*Plus-style edit buffer when text follows the command word, or puts the
 * buffer into editing mode when the command stands alone; either way it returns true.
 */
package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.sql.Connection;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class InputCommand extends CommandListener {
  
  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

    String[] cmds = cmd.getSQLOrig().split("\\s+");

    if (cmds.length > 1) {
      // Removes the first occurrence of the command word but keeps the whitespace after it, so
      // "input select 1" adds " select 1".
      String stringToAdd = cmd.getSQLOrig().replaceFirst(cmds[0], "");
      IBuffer buf = ctx.getSQLPlusBuffer().getBufferSafe();

      // Before the new text is added, every ';' on the current buffer line is removed.
      if (buf.getLine(buf.getCurrentLine()).indexOf(";") != -1) {
        buf.replace(buf.getCurrentLine(), buf.getLine(buf.getCurrentLine()).replaceAll(";", ""));
      }
      ctx.write(ctx.getSQLPlusBuffer().getBufferSafe().input(stringToAdd));
      return true;
    }
    ctx.getSQLPlusBuffer().getBufferSafe().startEditingAfterHistory();
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
    
  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
  
  
  
}
