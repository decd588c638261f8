package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.sql.Connection;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * GET file [LIST|NOLIST]: loads the file into the SQL buffer (the suffix of SET SUFFIX is added to a name without one) and lists it
 */
public class GetCommand extends CommandListener {

  /** The file a name means: relative to the working directory, with the suffix added when it has none */
  static File file(ScriptRunnerContext ctx, String name) {
    Object suffix = ctx.getProperty("script.runner.file.suffix");
    // Only the last name part is checked for a dot, so "v1.0/x" still gets the suffix.
    if (!new File(name).getName().contains(".")) {
      // For example, "x" becomes "x.sql" when SET SUFFIX was never used.
      name = name + "." + (suffix != null ? suffix : "sql");
    }
    File f = new File(name);
    return f.isAbsolute() ? f : new File(System.getProperty("user.dir"), name);
  }

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    if (words.length < 2) {
      ctx.write(MessageFormat.format(Messages.getString("File.USAGE"), "GET") + "\n");
      return true;
    }
    File f = file(ctx, words[1]);
    List<String> lines;
    try {
      // Any read failure is reported as file not found.
      lines = Files.readAllLines(f.toPath());
    } catch (IOException e) {
      ctx.write(MessageFormat.format(Messages.getString("File.NOT_FOUND"), f.getName()) + "\n");
      return true;
    }
    // a saved buffer ends with its "/" line, which is no part of the statement
    if (!lines.isEmpty() && lines.get(lines.size() - 1).trim().equals("/")) {
      lines.remove(lines.size() - 1);
    }
    IBuffer buf = ctx.getSQLPlusBuffer().getBufferSafe();
    // The buffer is cleared only after a successful read, so a failed GET keeps the old buffer.
    buf.clear();
    for (String line : lines) {
      buf.add(line);
    }
    // Only NOLIST suppresses the listing; any other third word still lists.
    if (!(words.length > 2 && words[2].equalsIgnoreCase("nolist"))) {
      for (int i = 1; i <= buf.size(); i++) {
        // The last line is marked as current, for example "  3* from t".
        ctx.write(String.format("%3d%s %s\n", i, i == buf.size() ? "*" : " ", buf.getLine(i)));
      }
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
