/* Stand-in for the maker's script engine: a command handler; handleEvent answers whether it handled the command. */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

public abstract class CommandListener {
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);
}
