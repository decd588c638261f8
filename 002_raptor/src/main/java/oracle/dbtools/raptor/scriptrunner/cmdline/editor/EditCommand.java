/*
 * Runs an external editor on a named file or on the SQL buffer and, for the buffer, loads the
 * edited text back. handleEvent() finds the editor, then picks a file or writes the buffer to one.
 * It pauses the console reader while the editor process owns the terminal. The reader is resumed
 * afterwards even when starting or waiting on the editor fails.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline.editor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.commands.SetEditFile;

/**
 * EDIT [file]: opens the file, or the SQL buffer written to the SET EDITFILE file, in the editor
 * that DEFINE _EDITOR or $EDITOR names; the buffer is read back when the editor ends
 */
public class EditCommand extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    // A DEFINE of _EDITOR takes precedence over the EDITOR environment variable.
    String editor = ctx.getMap().get("_EDITOR") != null ? ctx.getMap().get("_EDITOR") : System.getenv("EDITOR");
    if (editor == null || editor.isEmpty()) {
      ctx.write(Messages.getString("Edit.NO_EDITOR") + "\n");
      return true;
    }
    // The safe buffer holds the last statement, and that is what EDIT writes out and replaces.
    IBuffer buf = ctx.getSQLPlusBuffer().getBufferSafe();
    File file;
    if (words.length > 1) {
      // A name without a dot gets the script.runner.file.suffix property, or sql, so "EDIT report"
      // opens report.sql relative to user.dir.
      String name = words[1].contains(".") ? words[1] : words[1] + "." + (ctx.getProperty("script.runner.file.suffix") != null ? ctx.getProperty("script.runner.file.suffix") : "sql");
      file = new File(name).isAbsolute() ? new File(name) : new File(System.getProperty("user.dir"), name);
    } else {
      file = Path.of(System.getProperty("user.dir")).resolve(SetEditFile.editFile(ctx)).toFile();
      StringBuilder text = new StringBuilder();
      for (int i = 1; i <= buf.size(); i++) {
        text.append(buf.getLine(i)).append('\n');
      }
      try {
        // The buffer is written with a closing "/" line, which the read-back strips again.
        Files.writeString(file.toPath(), text + "/\n");
      } catch (IOException e) {
        ctx.write(MessageFormat.format(Messages.getString("File.NOT_FOUND"), file.getName()) + "\n");
        return true;
      }
    }
    // The editor value is split on white space so it may carry options: "vim -n" runs vim with -n
    // and the file path.
    List<String> command = new ArrayList<>(List.of(editor.trim().split("\\s+")));
    command.add(file.getPath());
    if (ctx.getSQLPlusConsoleReader() != null) {
      ctx.getSQLPlusConsoleReader().pauseReader(true);
    }
    try {
      new ProcessBuilder(command).inheritIO().start().waitFor();
      // Only the buffer file is read back; a named file is edited in place and the buffer is left
      // alone.
      if (words.length == 1) {
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath()));
        // A "/" is dropped only when it is the last line.
        if (!lines.isEmpty() && lines.get(lines.size() - 1).trim().equals("/")) {
          lines.remove(lines.size() - 1);
        }
        buf.clear();
        lines.forEach(buf::add);
      }
    } catch (IOException | InterruptedException e) {
      ctx.write(MessageFormat.format(Messages.getString("Edit.FAILED"), editor, e.getMessage()) + "\n");
    } finally {
      if (ctx.getSQLPlusConsoleReader() != null) {
        ctx.getSQLPlusConsoleReader().pauseReader(false);
      }
    }
    // Always true, so EDIT counts as handled even when no editor is set or the editor fails.
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
