/* Stand-in for the maker's script engine: where glogin.sql and login.sql are looked for. */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.SQLPLUS;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class ShowLogin {
    /**
     * The existing files of that name: glogin.sql under $ORACLE_HOME/sqlplus/admin; login.sql
     * (user) in the working directory, then each SQLPATH folder.
     */
    public static List<String> getLocations(ScriptRunnerContext ctx, String name, boolean user) {
        List<String> folders = new ArrayList<>();
        if (user) {
            folders.add(System.getProperty("user.dir"));
            String sqlpath = SQLPLUS.getSqlpathProvider() == null ? null : SQLPLUS.getSqlpathProvider().getSQLPATHsetting();
            if (sqlpath != null)
                for (String folder : sqlpath.split(File.pathSeparator))
                    folders.add(folder);
        } else if (System.getenv("ORACLE_HOME") != null)
            folders.add(System.getenv("ORACLE_HOME") + "/sqlplus/admin");
        List<String> ret = new ArrayList<>();
        for (String folder : folders) {
            File f = new File(folder, name);
            if (!folder.isEmpty() && f.isFile())
                ret.add(f.getPath());
        }
        return ret;
    }

    public static String firstOrNull(List<String> locations) {
        return locations.isEmpty() ? null : locations.get(0);
    }
}
