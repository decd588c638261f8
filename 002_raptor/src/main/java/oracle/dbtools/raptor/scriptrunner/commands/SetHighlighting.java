/*
 * Drives the console's highlighter service. SHOW prints whether highlighting is on, then each
 * input type's name in its own style with its colours and flags. SET picks a branch by the word
 * count and the third and fourth words. The words are upper-cased first so they match the
 * InputType and TerminalColor constant names used by valueOf, and an unknown name throws an
 * IllegalArgumentException that is caught and reported. Without a console nothing happens beyond
 * console()'s note.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.HighlighterService;
import oracle.dbtools.raptor.console.HighlighterService.InputType;
import oracle.dbtools.raptor.console.HighlighterService.TerminalColor;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET HIGHLIGHTING ON|OFF | type FOREGROUND|BACKGROUND colour | type BOLD|UNDERLINE|INVERSE ON|OFF |
 * type RESET | RESET; SHOW HIGHLIGHTING shows each type in its style
 */
public class SetHighlighting extends CommandListener {
  private static final String USAGE = "Usage: SET HIGHLIGHTING ON|OFF | <KEYWORD|IDENTIFIER|STRING|NUMBER|COMMENT|PUNCTUATION|DEFAULT> "
      + "FOREGROUND|BACKGROUND <colour> | BOLD|UNDERLINE|INVERSE ON|OFF | RESET\n";

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    ConsoleService console = HistoryCommand.console(ctx);
    if (console == null) {
      return true;
    }
    HighlighterService h = console.getHighlighterService();
    String[] words = cmd.getSql().trim().toUpperCase().split("\\s+");
    if (words[0].startsWith("SHO")) {
      ctx.write("highlighting " + (h.isEnabled() ? "ON" : "OFF") + "\n");
      for (InputType type : InputType.values()) {
        // styleText renders the type name in that type's style, so each line shows how the type
        // looks.
        ctx.write(h.styleText(type, type.toString()) + " foreground " + h.getForegroundColor(type) + " background "
            + h.getBackgroundColor(type) + (h.isBold(type) ? " bold" : "") + (h.isUnderline(type) ? " underline" : "")
            + (h.isInverse(type) ? " inverse" : "") + "\n");
      }
      return true;
    }
    try {
      // Three words with ON/OFF or RESET act on the whole highlighter. Four words ending in RESET
      // reset one type. Five words set a colour or a style flag for one type.
      if (words.length == 3 && words[2].matches("ON|OFF")) {
        h.setEnabled(words[2].equals("ON"));
      } else if (words.length == 3 && words[2].equals("RESET")) {
        h.reset();
      } else if (words.length == 4 && words[3].equals("RESET")) {
        h.reset(InputType.valueOf(words[2]));
      } else if (words.length == 5 && words[3].matches("FOREGROUND|BACKGROUND")) {
        // The colour is resolved before the type, so when both names are unknown the exception
        // comes from the colour.
        TerminalColor color = TerminalColor.valueOf(words[4]);
        if (words[3].equals("FOREGROUND")) {
          h.setForegroundColor(InputType.valueOf(words[2]), color);
        } else {
          h.setBackgroundColor(InputType.valueOf(words[2]), color);
        }
      } else if (words.length == 5 && words[3].matches("BOLD|UNDERLINE|INVERSE") && words[4].matches("ON|OFF")) {
        InputType type = InputType.valueOf(words[2]);
        boolean on = words[4].equals("ON");
        if (words[3].equals("BOLD")) {
          h.setBold(type, on);
        } else if (words[3].equals("UNDERLINE")) {
          h.setUnderline(type, on);
        } else {
          h.setInverse(type, on);
        }
      } else {
        ctx.write(USAGE);
      }
    } catch (IllegalArgumentException e) {
      // The message repeats the words after SET HIGHLIGHTING. For "SET HIGHLIGHTING FOO BOLD ON"
      // the substring starts at 3+12+2=17 and prints "FOO BOLD ON", upper-cased.
      ctx.write("Unknown input type or colour: " + String.join(" ", words).substring(words[0].length() + words[1].length() + 2) + "\n");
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
