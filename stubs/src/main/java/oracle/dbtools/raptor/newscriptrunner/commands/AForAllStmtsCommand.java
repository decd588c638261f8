/* Stand-in for the maker's script engine: a listener shown every command, handling those it recognises. */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public abstract class AForAllStmtsCommand extends CommandListener {
    protected final SQLCommand.StmtSubType subType;

    protected AForAllStmtsCommand(SQLCommand.StmtSubType subType) {
        this.subType = subType;
    }

    protected abstract boolean doHandleCmd(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        return doHandleCmd(conn, ctx, cmd);
    }

    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }
}
