/*
 * Keeps the script file suffix in the script.runner.file.suffix property, which GetCommand.file
 * adds to names without a dot. SHOW SUFFIX prints the suffix, or sql when none is set.
 */
package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.sql.Connection;
import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * SET SUFFIX ext: the suffix of script file names given without one (default sql); SHOW SUFFIX
 */
public class SetSuffix extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    // Any first word starting with "sho" counts as SHOW, so SHO SUFFIX works too.
    if (words[0].toLowerCase().startsWith("sho")) {
      Object suffix = ctx.getProperty("script.runner.file.suffix");
      ctx.write(MessageFormat.format(Messages.getString("Suffix.SHOW"), suffix != null ? suffix : "sql") + "\n");
    } else if (words.length == 3) {
      // One leading dot is removed, so SET SUFFIX .txt and SET SUFFIX txt both store txt;
      // GetCommand.file adds the dot itself.
      ctx.putProperty("script.runner.file.suffix", words[2].replaceFirst("^\\.", ""));
    } else {
      ctx.write("Usage: SET SUFFIX ext\n");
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
