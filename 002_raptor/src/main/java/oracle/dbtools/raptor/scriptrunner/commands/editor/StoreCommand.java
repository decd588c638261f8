/*
 * Handles STORE SET by building a script of SET commands from the script runner context's
 * properties and prompt, then passing it to SaveCommand.save with a file name resolved by
 * GetCommand.file. settings first writes six settings, filling in defaults for missing values. It
 * then appends each name in SETTINGS whose property is set. handleEvent checks the word count and
 * mode itself and writes the usage text on bad input. It returns true on both paths, so the
 * command counts as handled either way; beginEvent and endEvent do nothing.
 */
package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * STORE SET file [CREATE|REPLACE|APPEND]: writes the current settings as SET commands
 */
public class StoreCommand extends CommandListener {
  /**
   * Each name is written, as set <name> <value> using the value's string form, only when its
   * script.runner.<name> property is non-null; the array order is the order of lines in the file.
   */
  private static final String[] SETTINGS = { "echo", "feedback", "heading", "pagesize", "linesize", "serveroutput", "termout",
      "verify", "editfile" };

  /** The settings in force, as the SET commands that make them */
  static String settings(ScriptRunnerContext ctx) {
    StringBuilder ret = new StringBuilder();
    // Only a Boolean TRUE gives ON, so a missing value, or a non-Boolean such as the string "on",
    // writes OFF.
    ret.append("set autocommit ").append(Boolean.TRUE.equals(ctx.getProperty("script.runner.autocommit")) ? "ON" : "OFF").append('\n');
    // The default runs the other way: only a value whose string form is off, in any case, gives
    // OFF, so a missing property (which String.valueOf turns into "null") writes ON.
    ret.append("set define ").append("off".equalsIgnoreCase(String.valueOf(ctx.getProperty("script.runner.define"))) ? "OFF" : "ON").append('\n');
    // Only a Boolean FALSE gives OFF, so a missing value writes ON.
    ret.append("set exitcommit ").append(Boolean.FALSE.equals(ctx.getProperty("script.runner.exitcommit")) ? "OFF" : "ON").append('\n');
    // The prompt goes inside double quotes so its trailing space survives, e.g. SQL> becomes set
    // sqlprompt "SQL> ".
    ret.append("set sqlprompt \"").append(ctx.getPrompt()).append("\"\n");
    Object suffix = ctx.getProperty("script.runner.file.suffix");
    // When no suffix is set, sql is written.
    ret.append("set suffix ").append(suffix != null ? suffix : "sql").append('\n');
    ret.append("set timing ").append(Boolean.TRUE.equals(ctx.getProperty("script.runner.timing")) ? "ON" : "OFF").append('\n');
    for (String setting : SETTINGS) {
      if (ctx.getProperty("script.runner." + setting) != null) {
        ret.append("set ").append(setting).append(' ').append(ctx.getProperty("script.runner." + setting)).append('\n');
      }
    }
    return ret.toString();
  }

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // Splitting on runs of whitespace after trimming makes STORE SET f replace four words: store,
    // set, f, replace.
    String[] words = cmd.getSql().trim().split("\\s+");
    // Only three or four words with set second are accepted, and a fourth word only if it is
    // create, replace or append in any case. A bare STORE SET has two words and gets the usage
    // text.
    if (words.length < 3 || !words[1].equalsIgnoreCase("set") || words.length > 4
        || words.length == 4 && !words[3].matches("(?i)create|replace|append")) {
      ctx.write(Messages.getString("Store.USAGE") + "\n");
      return true;
    }
    // The mode is lowercased and defaults to create. In the buffer test, with suffix txt, store
    // set settings produces settings.txt.
    SaveCommand.save(ctx, GetCommand.file(ctx, words[2]), words.length == 4 ? words[3].toLowerCase() : "create", settings(ctx));
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
