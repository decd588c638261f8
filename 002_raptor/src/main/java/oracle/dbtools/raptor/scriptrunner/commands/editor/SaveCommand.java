/*
 * Handles SAVE by joining the buffer lines with newlines, adding a "/" line, and passing the text
 * to save. The file comes from GetCommand.file, and the lower-cased mode defaults to create. save
 * acts by mode: append adds to the file and creates it if needed, create refuses an existing file,
 * and replace overwrites or creates. GET drops that trailing "/" line when it loads the file back.
 */
package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.sql.Connection;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * SAVE file [CREATE|REPLACE|APPEND]: writes the SQL buffer, ended by a "/" line, to the file
 */
public class SaveCommand extends CommandListener {

  /** Writes text to the file as the mode (CREATE, REPLACE or APPEND) says, and tells what was done */
  static void save(ScriptRunnerContext ctx, File f, String mode, String text) {
    try {
      // Modes are compared in lower case, as handleEvent passes them.
      if (mode.equals("append")) {
        Files.writeString(f.toPath(), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        ctx.write(MessageFormat.format(Messages.getString("File.APPENDED"), f.getName()) + "\n");
      } else if (f.exists() && !mode.equals("replace")) {
        // In create mode an existing file is left unchanged and reported.
        ctx.write(MessageFormat.format(Messages.getString("File.EXISTS"), f.getName()) + "\n");
      } else {
        // Checked before writing, so the message can tell an overwritten file from a newly created
        // one.
        boolean existed = f.exists();
        Files.writeString(f.toPath(), text);
        ctx.write(MessageFormat.format(Messages.getString(existed ? "File.WROTE" : "File.CREATED"), f.getName()) + "\n");
      }
    } catch (IOException e) {
      // Any write failure is reported with the file-not-found message.
      ctx.write(MessageFormat.format(Messages.getString("File.NOT_FOUND"), f.getName()) + "\n");
    }
  }

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    IBuffer buf = ctx.getSQLPlusBuffer().getBufferSafe();
    // Accepts two or three words, the third being CREATE, REPLACE or APPEND in any case; e.g. SAVE
    // q rep gives the usage message.
    if (words.length < 2 || words.length > 3 || words.length == 3 && !words[2].matches("(?i)create|replace|append")) {
      ctx.write(MessageFormat.format(Messages.getString("File.USAGE"), "SAVE") + "\n");
    } else if (buf.size() == 0) {
      ctx.write(Messages.getString("SqlCli.15") + "\n");
    } else {
      StringBuilder text = new StringBuilder();
      for (int i = 1; i <= buf.size(); i++) {
        // E.g. a buffer holding "select 1" and "from dual" is saved as "select 1\nfrom dual\n/\n".
        text.append(buf.getLine(i)).append('\n');
      }
      // A name without a dot gets the SET SUFFIX suffix, so SAVE q writes q.sql when no suffix is
      // set.
      save(ctx, GetCommand.file(ctx, words[1]), words.length == 3 ? words[2].toLowerCase() : "create", text + "/\n");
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
