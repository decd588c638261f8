/* Stand-in for the maker's TNS utilities: the Oracle home and the TNS entries known. */
package oracle.dbtools.raptor.utils;

public class TNSHelper {
    public static String getOracleHome() {
        return System.getenv("ORACLE_HOME");
    }

    /** the entry of that alias, or null */
    public static TCPTNSEntry getEntry(String alias) {
        return null;
    }
}
