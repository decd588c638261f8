/* Stand-in for the maker's version information: the version comes from the build (the jar's manifest). */
package oracle.dbtools.versions;

public class SQLclVersion {
    private static String version() {
        String v = SQLclVersion.class.getPackage().getImplementationVersion();
        return v != null ? v : "1.0.0";
    }

    public static String getSQLclVersion() {
        return version();
    }

    public static String getSQLclShortVersion() {
        return version();
    }

    public static String getSQLclOracleVersion() {
        return version();
    }

    public static String getSQLclBuildVersion() {
        return version();
    }

    public static String getSQLclState() {
        return "Production";
    }
}
