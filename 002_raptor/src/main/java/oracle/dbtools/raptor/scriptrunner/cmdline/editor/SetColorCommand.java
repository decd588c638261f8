package oracle.dbtools.raptor.scriptrunner.cmdline.editor;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET COLOR ON|OFF: ANSI colour in the client's output; SHOW COLOR. Other unknown SET options are
 * left to the engine, which says they are unknown.
 */
public class SetColorCommand extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().toUpperCase().split("\\s+");
    // Anything but COLOR or COLOUR returns false, so the engine handles the other SET options.
    if (words.length < 2 || !words[1].matches("COLOU?R")) {
      return false;
    }
    // Any first word starting "SHO" shows the setting. Unset counts as ON; only an explicit false
    // shows OFF.
    if (words[0].startsWith("SHO")) {
      ctx.write("color " + (Boolean.FALSE.equals(ctx.getProperty("sqlcl.color")) ? "OFF" : "ON") + "\n");
    } else if (words.length == 3 && words[2].matches("ON|OFF")) {
      // Stored as a Boolean.
      ctx.putProperty("sqlcl.color", words[2].equals("ON"));
    } else {
      ctx.write("Usage: SET COLOR ON|OFF\n");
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
