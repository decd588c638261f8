/*
 * Handles SET SQLPROMPT and rebuilds the displayed prompt after each command. doHandleCmd strips
 * one pair of matching outer quotes and stores the text with setPrompt. endEvent reads that text
 * back with getPrompt and fills in the four substitution variables from the context map. It then
 * puts the clock time first when the sqlcl.time property is Boolean.TRUE, and renders any Jansi
 * markup. onOff is a helper that SET TIME also uses to keep an ON/OFF property.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.fusesource.jansi.AnsiRenderer;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.AForAllStmtsCommand;

/**
 * SET SQLPROMPT "text", with _USER, _CONNECT_IDENTIFIER, _DATE and _PRIVILEGE filled in; after
 * every command the interactive prompt is made again, with the time first when SET TIME is on
 */
public class SetSQLPrompt extends AForAllStmtsCommand {

  public SetSQLPrompt() {
    super(SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
  }

  /** SET name ON|OFF keeps the setting in the property, SHOW name shows it */
  static boolean onOff(ScriptRunnerContext ctx, ISQLCommand cmd, String property, String name) {
    // Any first word starting with "sho" (SHO, SHOW) prints the state; an unset property prints
    // OFF, because only Boolean.TRUE counts as ON.
    String[] words = cmd.getSql().trim().split("\\s+");
    if (words[0].toLowerCase().startsWith("sho")) {
      ctx.write(name + " " + (Boolean.TRUE.equals(ctx.getProperty(property)) ? "ON" : "OFF") + "\n");
    } else if (words.length == 3 && words[2].matches("(?i)on|off")) {
      ctx.putProperty(property, words[2].equalsIgnoreCase("on"));
    } else {
      ctx.write("Usage: SET " + name.toUpperCase() + " ON|OFF\n");
    }
    // Usage errors still return true, so the statement counts as handled.
    return true;
  }

  @Override
  protected boolean doHandleCmd(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // The split is limited to three pieces of the original text, so the prompt keeps its case and
    // inner spaces, e.g. words[2] is the whole quoted "_USER @ db> ".
    String[] words = cmd.getSQLOrig().trim().split("\\s+", 3);
    if (words.length < 2 || !words[0].equalsIgnoreCase("set") || !words[1].equalsIgnoreCase("sqlprompt")) {
      return false;
    }
    // SET SQLPROMPT with no text sets the prompt back to "SQL> ".
    String text = words.length > 2 ? words[2].trim() : "SQL> ";
    // Quotes are removed only when the first and last characters are the same quote kind; the
    // length check stops a lone quote character from being cut to nothing.
    if (text.length() > 1 && (text.startsWith("\"") && text.endsWith("\"") || text.startsWith("'") && text.endsWith("'"))) {
      text = text.substring(1, text.length() - 1);
    }
    ctx.setPrompt(text);
    return true;
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String prompt = ctx.getPrompt();
    for (String variable : new String[] { "_USER", "_CONNECT_IDENTIFIER", "_DATE", "_PRIVILEGE" }) {
      // Without a current connection, the connection variables become empty text while _DATE is
      // still filled; a missing map entry also becomes empty.
      String value = ctx.getCurrentConnection() != null || variable.equals("_DATE") ? ctx.getMap().get(variable) : "";
      prompt = prompt.replace(variable, value == null ? "" : value);
    }
    if (Boolean.TRUE.equals(ctx.getProperty("sqlcl.time"))) {
      // E.g. at 14:05:09 the prompt "SQL> " becomes "14:05:09 SQL> "; the time is the moment
      // endEvent runs.
      prompt = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + prompt;
    }
    // Jansi markup in the prompt is turned into terminal escape codes here.
    ctx.setBasePrompt(AnsiRenderer.render(prompt));
  }
}
