package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.sql.Connection;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * LIST [n | m n | * | LAST]: lists lines of the SQL buffer, marking the current line, which becomes
 * the last line listed
 */
public class ListCommand extends CommandListener {

  /** A line number as LIST takes it: a number, * (the current line) or LAST */
  static int lineNumber(String word, IBuffer buf) {
    if (word.equals("*")) {
      return buf.getCurrentLine();
    }
    if (word.equalsIgnoreCase("last")) {
      return buf.size();
    }
    // A word that is not a number throws NumberFormatException, which range handles.
    return Integer.parseInt(word);
  }

  /**
   * The lines [from, to] the command's words name (by default all, or the current line when
   * current is set), or null after saying why there are none
   */
  static int[] range(ScriptRunnerContext ctx, String[] words, IBuffer buf, boolean current) {
    if (buf.size() == 0) {
      ctx.write(Messages.getString("SqlCli.15") + "\n");
      return null;
    }
    // By default the range is every line, or only the current line when current is set.
    int from = current ? buf.getCurrentLine() : 1;
    int to = current ? from : buf.size();
    try {
      if (words.length > 1) {
        from = lineNumber(words[1], buf);
        to = words.length > 2 ? lineNumber(words[2], buf) : from;
      }
    } catch (NumberFormatException e) {
      // Setting from to 0 forces the invalid-range message below.
      from = 0;
    }
    // The range must lie within 1..size and not run backward. "L LAST *" fails when the current
    // line is before the last.
    if (from < 1 || to > buf.size() || from > to) {
      ctx.write(Messages.getString("List.INVALID") + "\n");
      return null;
    }
    return new int[] { from, to };
  }

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    IBuffer buf = ctx.getSQLPlusBuffer().getBufferSafe();
    int[] lines = range(ctx, cmd.getSql().trim().split("\\s+"), buf, false);
    if (lines == null) {
      return true;
    }
    int from = lines[0];
    int to = lines[1];
    // The last line listed becomes the current line.
    buf.setCurrentLine(to);
    for (int i = from; i <= to; i++) {
      ctx.write(String.format("%3d%s %s\n", i, i == to ? "*" : " ", buf.getLine(i)));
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
