/* Stand-in for the maker's script engine: SET EXITCOMMIT ON|OFF, whether EXIT commits or rolls back. */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class SetExitCommit extends CommandListener {
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        String[] words = cmd.getSql().trim().split("\\s+");
        if (words[0].toLowerCase().startsWith("sho")) {
            ctx.write("exitcommit " + (Boolean.FALSE.equals(ctx.getProperty("script.runner.exitcommit")) ? "OFF" : "ON") + "\n");
        } else if (words.length == 3 && words[2].matches("(?i)on|off")) {
            ctx.putProperty("script.runner.exitcommit", words[2].equalsIgnoreCase("on"));
        } else {
            ctx.write("Usage: SET EXITCOMMIT ON|OFF\n");
        }
        return true;
    }

    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }
}
