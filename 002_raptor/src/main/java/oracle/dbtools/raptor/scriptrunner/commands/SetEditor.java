/*
 * Handles SET and SHOW EDITOR by reading and setting the console's default editing mode. With no
 * console it returns after console() has written a note, so nothing is changed.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET EDITOR EMACS|VI: the console's editing mode; SHOW EDITOR
 */
public class SetEditor extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    ConsoleService console = HistoryCommand.console(ctx);
    if (console == null) {
      return true;
    }
    // Upper-casing lets "set editor vi" match the constant name VI in valueOf below.
    String[] words = cmd.getSql().trim().toUpperCase().split("\\s+");
    if (words[0].startsWith("SHO")) {
      ctx.write("editor " + console.getDefaultEditor() + "\n");
    } else if (words.length == 3 && words[2].matches("EMACS|VI")) {
      console.setDefaultEditor(ConsoleService.Editor.valueOf(words[2]));
    } else {
      ctx.write("Usage: SET EDITOR EMACS|VI\n");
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
