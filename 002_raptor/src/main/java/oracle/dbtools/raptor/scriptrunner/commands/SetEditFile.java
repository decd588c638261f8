/*
 * Handles SET and SHOW EDITFILE. editFile() is the shared reader that returns the stored name or
 * the default, and SHOW uses it too.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * SET EDITFILE name: the file EDIT writes the buffer to (default afiedt.buf); SHOW EDITFILE
 */
public class SetEditFile extends CommandListener {

  /** The file EDIT writes the buffer to */
  public static String editFile(ScriptRunnerContext ctx) {
    Object file = ctx.getProperty("script.runner.editfile");
    // toString accepts any stored value. With nothing stored the name is afiedt.buf.
    return file != null ? file.toString() : "afiedt.buf";
  }

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    // Any first word starting with "sho" is SHOW, whatever follows it.
    if (words[0].toLowerCase().startsWith("sho")) {
      ctx.write(MessageFormat.format(Messages.getString("Editfile.SHOW"), editFile(ctx)) + "\n");
    } else if (words.length == 3) {
      ctx.putProperty("script.runner.editfile", words[2]);
    } else {
      ctx.write("Usage: SET EDITFILE file\n");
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
