/*
 * Answers HELP by writing either the index text or a topic's usage text from the message bundle.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * HELP lists the client's commands; HELP command shows its usage, from the client's bundle
 */
public class HelpCmd extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // Limit 2 keeps the whole topic, so "HELP set color" asks for "set color".
    String[] words = cmd.getSql().trim().split("\\s+", 2);
    if (words.length == 1) {
      ctx.write(Messages.getString("Help.INDEX") + "\n");
      return true;
    }
    // Runs of white space become underscores, so topic "set   color" looks up Help.SET_COLOR.
    String usage = Messages.getString("Help." + words[1].trim().toUpperCase().replaceAll("\\s+", "_"));
    // The !key! form from Messages marks a missing topic, which gets the unknown-topic message
    // with the topic as typed.
    ctx.write((usage.startsWith("!") ? MessageFormat.format(Messages.getString("Help.UNKNOWN"), words[1].trim()) : usage) + "\n");
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
