package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

/**
 * A SHOW topic with no aliases yet, so nothing shows it.
 */
public class ShowEncoding implements IShowCommand {

  @Override
  public String[] getShowAliases() {
    return new String[0];
  }

  @Override
  public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    return false;
  }

  @Override
  public boolean needsDatabase() {
    return false;
  }

  @Override
  public boolean inShowAll() {
    return false;
  }
}
