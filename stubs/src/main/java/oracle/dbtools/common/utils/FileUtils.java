/* Stand-in for the maker's utilities: the client's working directory. */
package oracle.dbtools.common.utils;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class FileUtils {
    public static String getCWD(ScriptRunnerContext ctx) {
        return System.getProperty("user.dir");
    }
}
