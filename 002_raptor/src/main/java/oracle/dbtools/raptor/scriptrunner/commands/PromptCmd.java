/*
 * Implements PROMPT by writing everything after the first whitespace character of the command
 * text, followed by a newline.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * PROMPT text: shows the text, substitution variables filled in
 */
public class PromptCmd extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // The limit of 2 keeps the rest of the text whole, spacing included. "prompt" on its own
    // prints an empty line.
    String[] parts = cmd.getSql().split("\\s", 2);
    ctx.write((parts.length > 1 ? parts[1] : "") + "\n");
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
