package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET CLOUDCONFIG: handles nothing yet, so no wallet is ever configured.
 */
public class SetCloudConfig extends CommandListener {

  /** Whether a cloud wallet has been loaded */
  public static boolean isCloudConfigConfigured(ScriptRunnerContext ctx) {
    return ctx.getProperty("script.runner.walletarchive.zip") != null;
  }

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    return false;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
