/*
 * Handles SET and SHOW CLEARSCREEN. The choice is kept in the context in lower case and, when a
 * console exists, also given to it as its default clear-screen position.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET CLEARSCREEN TOP|BOTTOM: where CLEAR SCREEN leaves the prompt; SHOW CLEARSCREEN
 */
public class SetClearScreen extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // Upper-casing first lets TOP or BOTTOM match the enum constant names directly in valueOf
    // below.
    String[] words = cmd.getSql().trim().toUpperCase().split("\\s+");
    if (words[0].startsWith("SHO")) {
      // String.valueOf turns an unset property into "null", which shows as NULL.
      ctx.write("clearscreen " + String.valueOf(ctx.getProperty("sqlcl.clear.screen")).toUpperCase() + "\n");
    } else if (words.length == 3 && words[2].matches("TOP|BOTTOM")) {
      ctx.putProperty("sqlcl.clear.screen", words[2].toLowerCase());
      // Without a console the setting is still stored, and console() writes a note.
      ConsoleService console = HistoryCommand.console(ctx);
      if (console != null) {
        console.setDefaultClearScreenPosition(ConsoleService.ClearScreenPosition.valueOf(words[2]));
      }
    } else {
      ctx.write("Usage: SET CLEARSCREEN TOP|BOTTOM\n");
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
