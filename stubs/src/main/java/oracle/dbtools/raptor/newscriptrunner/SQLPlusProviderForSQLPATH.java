/* Stand-in for the maker's script engine: the SQLPATH setting (environment SQLPATH, or the sqlpath property). */
package oracle.dbtools.raptor.newscriptrunner;

public class SQLPlusProviderForSQLPATH {
    public String getSQLPATHsetting() {
        String path = System.getProperty("sqlpath");
        return path != null ? path : System.getenv("SQLPATH");
    }
}
