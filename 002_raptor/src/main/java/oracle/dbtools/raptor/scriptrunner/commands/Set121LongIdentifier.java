/*
 * Handles SET and SHOW for 12.1LONGIDENTIFIER, storing the flag as a Boolean context property. Any
 * statement whose second word is something else returns false, so other listeners can take it.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET 12.1LONGIDENTIFIER ON|OFF, kept in the context, and SHOW 12.1LONGIDENTIFIER; the other settings the
 * client accepts are ignored
 */
public class Set121LongIdentifier extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    if (words.length < 2 || !words[1].equalsIgnoreCase("12.1longidentifier")) {
      return false;
    }
    // Any first word starting with "sho" counts as SHOW. An unset property shows as OFF.
    if (words[0].toLowerCase().startsWith("sho")) {
      ctx.write("12.1longidentifier " + (Boolean.TRUE.equals(ctx.getProperty("script.runner.12.1longidentifier")) ? "ON" : "OFF") + "\n");
    } else if (words.length == 3 && words[2].matches("(?i)on|off")) {
      // The value is matched case-insensitively, and the Boolean stored here is what SHOW tests.
      ctx.putProperty("script.runner.12.1longidentifier", words[2].equalsIgnoreCase("on"));
    } else {
      ctx.write("Usage: SET 12.1LONGIDENTIFIER ON|OFF\n");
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
