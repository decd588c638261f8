/*
 * A SHOW plug-in answering to SHOW ENCODING that prints the name of the context's output encoding;
 * it needs no database and is included in SHOW ALL.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

/**
 * SHOW ENCODING: the encoding of the client's output
 */
public class ShowEncoding implements IShowCommand {

  @Override
  public String[] getShowAliases() {
    return new String[] { "encoding" };
  }

  @Override
  public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    ctx.write("Encoding: " + ctx.getEncoding().name() + "\n");
    return true;
  }

  @Override
  public boolean needsDatabase() {
    // Returning false lets SHOW ENCODING run without a connection.
    return false;
  }

  @Override
  public boolean inShowAll() {
    return true;
  }
}
