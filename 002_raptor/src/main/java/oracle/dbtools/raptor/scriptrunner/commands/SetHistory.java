/*
 * Handles SET and SHOW HISTORY against the console's history service. ON/OFF, LIMIT and BLACKLIST
 * go to that service, while FAILS/NOFAILS is recorded in the context and also passed to the
 * executor's shared history. SHOW reads these same places back on one line.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.util.Arrays;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.HistoryService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET HISTORY ON|OFF | LIMIT n | FAILS|NOFAILS | BLACKLIST cmd,...; SHOW HISTORY
 */
public class SetHistory extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    ConsoleService console = HistoryCommand.console(ctx);
    if (console == null) {
      return true;
    }
    HistoryService history = console.getHistoryService();
    String[] words = cmd.getSql().trim().split("\\s+");
    // The option is the third word, upper-cased. Shorter commands get an empty string, so the
    // matches below fail and fall to the usage text.
    String option = words.length > 2 ? words[2].toUpperCase() : "";
    if (words[0].toLowerCase().startsWith("sho")) {
      ctx.write("history " + (history.isDisabled() ? "OFF" : "ON") + " limit " + history.getLimit() + " "
          + (Boolean.FALSE.equals(ctx.getProperty("sqlcl.history.fails")) ? "NOFAILS" : "FAILS")
          + (history.getBlacklist().isEmpty() ? "" : " blacklist " + String.join(",", history.getBlacklist())) + "\n");
    } else if (words.length == 3 && option.matches("ON|OFF")) {
      history.setDisabled(option.equals("OFF"));
    } else if (words.length == 4 && option.equals("LIMIT") && words[3].matches("\\d+") && Integer.parseInt(words[3]) > 0) {
      history.setLimit(Integer.parseInt(words[3]));
    } else if (words.length == 3 && option.matches("FAILS|NOFAILS")) {
      ctx.putProperty("sqlcl.history.fails", option.equals("FAILS"));
      ScriptExecutor.getHistory().allowFailures(option.equals("FAILS"));
    } else if (words.length == 4 && option.equals("BLACKLIST")) {
      // The list is lower-cased and split on commas, so "SELECT,Show" becomes [select, show].
      // Spaces between names would create extra words and fail the count check.
      history.setBlacklist(Arrays.asList(words[3].toLowerCase().split(",")));
    } else {
      ctx.write("Usage: SET HISTORY ON|OFF | LIMIT n | FAILS|NOFAILS | BLACKLIST cmd,...\n");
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
