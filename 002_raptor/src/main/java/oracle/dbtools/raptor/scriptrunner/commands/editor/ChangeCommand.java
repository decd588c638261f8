/*
 * Handles CHANGE on the buffer's current line. It strips the command word and takes the next
 * character as the delimiter. The rest is split on that delimiter into the old and new text. The
 * first occurrence of the old text is replaced, and the changed line is written through
 * setCurrentLine.
 */
package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.sql.Connection;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * CHANGE /old/new/ (or C /old to remove it): changes the first occurrence of old on the current line; any character not in the text can be the delimiter
 */
public class ChangeCommand extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    IBuffer buf = ctx.getSQLPlusBuffer().getBufferSafe();
    // Strips CHANGE or C and any following spaces in any case, so "c/a/b" and "change /a/b/"
    // become "/a/b" and "/a/b/".
    String args = cmd.getSQLOrig().trim().replaceFirst("(?i)^(change|c)\\s*", "");
    if (buf.size() == 0) {
      ctx.write(Messages.getString("SqlCli.15") + "\n");
      return true;
    }
    if (args.length() < 2) {
      ctx.write(Messages.getString("Change.USAGE") + "\n");
      return true;
    }
    String delimiter = args.substring(0, 1);
    // The delimiter is quoted so characters such as . or | match literally; the -1 limit keeps
    // empty pieces, e.g. "/a//" gives ["a", "", ""].
    String[] texts = args.substring(1).split(java.util.regex.Pattern.quote(delimiter), -1);
    String oldText = texts[0];
    // With no second delimiter, as in "/a", the new text is empty, so the old text is deleted.
    String newText = texts.length > 1 ? texts[1] : "";
    int line = buf.getCurrentLine();
    int at = buf.getLine(line).indexOf(oldText);
    // Empty old text, as in "//b", is reported as not found rather than inserting at the start.
    if (oldText.isEmpty() || at < 0) {
      ctx.write(Messages.getString("Change.NOT_FOUND") + "\n");
      return true;
    }
    String text = buf.getLine(line);
    buf.replace(line, text.substring(0, at) + newText + text.substring(at + oldText.length()));
    ctx.write(buf.setCurrentLine(line));
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
