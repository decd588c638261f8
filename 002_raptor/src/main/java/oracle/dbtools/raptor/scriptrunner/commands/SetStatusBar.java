/*
 * Reads and changes the console's status bar through its StatusBarService and writes results to
 * the context. Nothing is done when no console is available. SHOW prints the enabled state, then
 * one line per component, starred when it is shown. SET takes ON, OFF or DEFAULT, or ADD/REMOVE
 * with a component name.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.console.StatusBarService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET STATUSBAR ON|OFF|DEFAULT | ADD|REMOVE component; SHOW STATUSBAR lists the components
 */
public class SetStatusBar extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    ConsoleService console = HistoryCommand.console(ctx);
    // Without a console the command does nothing but still reports itself as handled.
    if (console == null) {
      return true;
    }
    StatusBarService bar = console.getStatusBarService();
    String[] words = cmd.getSql().trim().split("\\s+");
    // The option is upper-cased so the keywords match in any case; component names are lower-cased
    // instead.
    String option = words.length > 2 ? words[2].toUpperCase() : "";
    if (words[0].toLowerCase().startsWith("sho")) {
      ctx.write("statusbar " + (bar.isEnabled() ? "ON" : "OFF") + "\n");
      for (StatusBarComponent c : bar.getComponents()) {
        // E.g. a shown component named time prints "*", then "time" padded to ten characters, then
        // its description.
        ctx.write(String.format("%s %-10s %s%n", bar.getShown().contains(c.getName()) ? "*" : " ", c.getName(), c.getDescription()));
      }
    } else if (words.length == 3 && option.matches("ON|OFF")) {
      bar.setEnabled(option.equals("ON"));
    } else if (words.length == 3 && option.equals("DEFAULT")) {
      // DEFAULT restores the default components and also turns the bar on.
      bar.setToDefault();
      bar.setEnabled(true);
    } else if (words.length == 4 && option.matches("ADD|REMOVE")) {
      try {
        if (option.equals("ADD")) {
          bar.add(words[3].toLowerCase());
        } else {
          bar.remove(words[3].toLowerCase());
        }
      } catch (IllegalArgumentException e) {
        // The service signals an unknown component name by throwing IllegalArgumentException,
        // which becomes this message.
        ctx.write("Unknown status bar component: " + words[3] + "\n");
      }
    } else {
      ctx.write("Usage: SET STATUSBAR ON|OFF|DEFAULT | ADD|REMOVE component\n");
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
