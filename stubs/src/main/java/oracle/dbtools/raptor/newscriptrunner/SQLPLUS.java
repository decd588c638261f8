/* Stand-in for the maker's script engine: product name, SQLPATH, the running script's folder, disconnect message. */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;

public class SQLPLUS {
    public static String PRODUCT_NAME = "SQL*Plus";
    private static SQLPlusProviderForSQLPATH sqlpathProvider;

    public static void setProductName(String name) {
        PRODUCT_NAME = name;
    }

    public static SQLPlusProviderForSQLPATH getSqlpathProvider() {
        return sqlpathProvider;
    }

    public static void setSqlpathProvider(SQLPlusProviderForSQLPATH provider) {
        sqlpathProvider = provider;
    }

    /** records the folder of the script the executor runs, against which @@ resolves */
    public static void setExecutorPath(ScriptExecutor runner, String file, ScriptRunnerContext ctx) {
        File parent = new File(file).getAbsoluteFile().getParentFile();
        runner.directory = parent == null ? null : parent.getPath();
    }

    public static void disconnectMessage(Connection conn, ScriptRunnerContext ctx, OutputStream out) {
        ctx.write("\nDisconnected from Oracle Database.\n");
    }
}
