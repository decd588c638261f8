/*
 * Prints the console's key bindings for one key map, each key padded to twelve characters and
 * followed by its help text. The map is named by the third word. When that word is absent, the
 * console's default editor decides: EMACS for the Emacs editor, VI_INSERT for any other. Nothing
 * happens without a console.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SHOW KEYMAP [EMACS|VI_INSERT|VI_COMMAND|VISUAL]: each key of the key map with the help of its widget
 */
public class ShowKeyMap extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    ConsoleService console = HistoryCommand.console(ctx);
    if (console == null) {
      return true;
    }
    // The whole command is upper-cased so the third word matches the enum constant names, e.g.
    // SHOW KEYMAP vi_command selects VI_COMMAND.
    String[] words = cmd.getSql().trim().toUpperCase().split("\\s+");
    ConsoleService.KeyMapType type;
    try {
      type = words.length > 2 ? ConsoleService.KeyMapType.valueOf(words[2])
          : console.getDefaultEditor() == ConsoleService.Editor.EMACS ? ConsoleService.KeyMapType.EMACS : ConsoleService.KeyMapType.VI_INSERT;
    } catch (IllegalArgumentException e) {
      // Only the valueOf branch can throw here, so words[2] is always present when this message is
      // written.
      ctx.write("Unknown key map: " + words[2] + ". Key maps: EMACS, VI_INSERT, VI_COMMAND, VISUAL\n");
      return true;
    }
    for (Map.Entry<String, String> e : console.getKeyMapHelp(type).entrySet()) {
      ctx.write(String.format("%-12s %s%n", e.getKey(), e.getValue()));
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
