package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.sql.Connection;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * DEL [n | m n | * | LAST]: deletes lines of the SQL buffer, the current line when none is given
 */
public class DelCommand extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    IBuffer buf = ctx.getSQLPlusBuffer().getBufferSafe();
    String[] words = cmd.getSql().trim().split("\\s+");
    if (buf.size() == 0) {
      ctx.write(Messages.getString("SqlCli.15") + "\n");
      return true;
    }
    int from;
    int to;
    try {
      from = words.length > 1 ? ListCommand.lineNumber(words[1], buf) : buf.getCurrentLine();
      to = words.length > 2 ? ListCommand.lineNumber(words[2], buf) : from;
    } catch (NumberFormatException e) {
      from = 0;
      to = 0;
    }
    if (from < 1 || to > buf.size() || from > to) {
      ctx.write(Messages.getString("List.INVALID") + "\n");
      return true;
    }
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
