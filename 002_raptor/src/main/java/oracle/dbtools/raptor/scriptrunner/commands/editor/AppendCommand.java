/*
 * Handles APPEND by adding the text after the command word to the end of the SQL buffer's current
 * line. The line is then written as setCurrentLine returns it. An empty buffer or missing text
 * gives a message instead.
 */
package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.sql.Connection;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * APPEND text: adds the text to the end of the current line of the SQL buffer
 */
public class AppendCommand extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    IBuffer buf = ctx.getSQLPlusBuffer().getBufferSafe();
    // The split is at the first single whitespace character only, so further leading spaces stay
    // in the text, e.g. "A  x" appends " x".
    String[] parts = cmd.getSQLOrig().split("\\s", 2);
    // APPEND alone, or APPEND followed by one space and nothing else, gives the usage message.
    if (parts.length < 2 || parts[1].isEmpty()) {
      ctx.write(Messages.getString("Append.USAGE") + "\n");
    } else if (buf.size() == 0) {
      ctx.write(Messages.getString("SqlCli.15") + "\n");
    } else {
      int line = buf.getCurrentLine();
      buf.replace(line, buf.getLine(line) + parts[1]);
      ctx.write(buf.setCurrentLine(line));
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
