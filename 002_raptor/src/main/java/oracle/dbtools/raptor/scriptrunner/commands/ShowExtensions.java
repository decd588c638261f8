/*
 * A SHOW plug-in for SHOW EXTENSIONS. It prints the name of each service SQLCLServices holds, or a
 * notice when it holds none. It needs no connection and is left out of SHOW ALL.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.extension.SQLCLServices;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

/**
 * SHOW EXTENSIONS: the extensions SQLCLServices registered
 */
public class ShowExtensions implements IShowCommand {

  @Override
  public String[] getShowAliases() {
    return new String[] { "extensions" };
  }

  @Override
  public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // With an empty list the notice is written, and the loop below then writes nothing.
    if (SQLCLServices.getInstance().getServices().isEmpty()) {
      ctx.write("No extensions registered\n");
    }
    for (SQLCLServices.Service service : SQLCLServices.getInstance().getServices()) {
      ctx.write(service.getName() + "\n");
    }
    return true;
  }

  @Override
  public boolean needsDatabase() {
    return false;
  }

  @Override
  public boolean inShowAll() {
    // Returning false keeps this listing out of SHOW ALL output.
    return false;
  }
}
