/*
 * Implements the HISTORY command over the console's history service. handleEvent gets the console
 * through console(), which other SET commands in this package also use, and takes the option from
 * the second word of the command text. CLEAR empties the service, and a number copies that entry
 * into the SQL buffer and lists it. USAGE counts repeats of identical lines, and no option, TIME
 * or FAILS list the entries numbered from 1. Every path returns true, so the command counts as
 * handled even when it only prints an error or the usage text.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.HistoryItem;
import oracle.dbtools.raptor.console.impl.SqlclStatusBar;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * HISTORY [n | USAGE | TIME | FAILS | CLEAR]: the numbered history; n puts that entry in the SQL
 * buffer and shows it
 */
public class HistoryCommand extends CommandListener {

  /** The console, or null after saying there is none */
  static ConsoleService console(ScriptRunnerContext ctx) {
    // The console is looked up under the status bar's property key. When it is absent the message
    // is written here, so callers only need to return.
    ConsoleService console = (ConsoleService) ctx.getProperty(SqlclStatusBar.CONSOLE);
    if (console == null) {
      ctx.write("No console\n");
    }
    return console;
  }

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    ConsoleService console = console(ctx);
    if (console == null) {
      return true;
    }
    // Splitting on runs of whitespace after trimming turns "history   5" into ["history", "5"].
    // Anything after the second word is ignored.
    String[] words = cmd.getSql().trim().split("\\s+");
    String option = words.length > 1 ? words[1].toUpperCase() : "";
    // The list is read once, so the numbered lookup and the listings below all index the same
    // order.
    List<HistoryItem> items = console.getHistoryService().items();
    if (option.equals("CLEAR")) {
      console.getHistoryService().clear();
      ctx.write("History cleared\n");
    } else if (option.matches("\\d+")) {
      int n = Integer.parseInt(option);
      // Entries are numbered from 1. With 3 items, "history 3" reads index 2, while 0 or 4 are
      // rejected.
      if (n < 1 || n > items.size()) {
        ctx.write("History entry " + n + " not found\n");
        return true;
      }
      IBuffer buf = ctx.getSQLPlusBuffer().getBufferSafe();
      // Clearing first makes the chosen entry replace, rather than add to, whatever the buffer
      // held.
      buf.clear();
      // the buffer holds the statement without its terminator
      for (String line : items.get(n - 1).line().replaceFirst("(;|\\n/)\\s*$", "").split("\n")) {
        buf.add(line);
      }
      // Buffer lines are 1-based and the last one gets a star, so a two-line entry prints "  1
      // ..." then "  2* ...".
      for (int i = 1; i <= buf.size(); i++) {
        ctx.write(String.format("%3d%s %s\n", i, i == buf.size() ? "*" : " ", buf.getLine(i)));
      }
    } else if (option.equals("USAGE")) {
      Map<String, Integer> uses = new LinkedHashMap<>();
      // merge with Integer::sum counts identical lines, and LinkedHashMap keeps them in first-seen
      // order. The numbers printed below count distinct lines, not history positions.
      items.forEach(item -> uses.merge(item.line(), 1, Integer::sum));
      int i = 1;
      ctx.write("History:\n");
      for (Map.Entry<String, Integer> e : uses.entrySet()) {
        ctx.write(String.format("%3d  (%d) %s\n", i++, e.getValue(), e.getKey()));
      }
    } else if (option.isEmpty() || option.equals("TIME") || option.equals("FAILS")) {
      ctx.write("History:\n");
      for (int i = 0; i < items.size(); i++) {
        HistoryItem item = items.get(i);
        if (option.equals("FAILS") && !item.failed()) {
          continue;
        }
        // The duration is split into seconds and milliseconds, so 1234 ms prints as "(01.234) ".
        String time = option.equals("TIME") ? String.format("(%02d.%03d) ", item.durationMillis() / 1000, item.durationMillis() % 1000) : "";
        ctx.write(String.format("%3d  %s%s\n", i + 1, time, item.line()));
      }
    } else {
      ctx.write("Usage: HISTORY [n | USAGE | TIME | FAILS | CLEAR]\n");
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
