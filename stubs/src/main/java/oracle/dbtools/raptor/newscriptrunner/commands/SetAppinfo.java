/* Stand-in for the maker's script engine: records the running script in the connection's client info. */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.sql.SQLClientInfoException;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class SetAppinfo {
    /** the script (or the product at depth 0) becomes the session's application name */
    public static void setAppinfo(ScriptRunnerContext ctx, Connection conn, String name, int depth) {
        String info = depth == 0 ? name : depth + ")" + name;
        ctx.putProperty("script.runner.appinfo", info);
        if (conn != null)
            try {
                conn.setClientInfo("ApplicationName", info);
            } catch (SQLClientInfoException e) {
                // the database keeps no client info
            }
    }
}
