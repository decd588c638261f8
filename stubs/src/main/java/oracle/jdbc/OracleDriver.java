/*
 * Stand-in for the Oracle JDBC thin driver and the database server: every jdbc:oracle:thin:@ URL
 * is served from an embedded H2 database in Oracle mode, one per service name, kept in the folder
 * named by oracle.standin.dir (ORACLE_STANDIN_DIR, default ~/.oracle-standin). Host and port are
 * never contacted. A user's first connect creates the account; errors come back Oracle style.
 */
package oracle.jdbc;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {
    static final String PREFIX = "jdbc:oracle:thin:@";
    private static final String ADMIN = "STANDIN_ADMIN";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** the folder holding the databases */
    static File folder() {
        String dir = System.getProperty("oracle.standin.dir", System.getenv("ORACLE_STANDIN_DIR"));
        return new File(dir != null ? dir : System.getProperty("user.home") + "/.oracle-standin");
    }

    /** the service name or SID a URL names, null when the URL can't be read */
    static String service(String url) {
        String rest = url.substring(PREFIX.length()).trim();
        Matcher m = Pattern.compile("(?i)\\((?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)\\s*\\)").matcher(rest);
        if (rest.startsWith("("))
            return m.find() ? m.group(1) : null;
        // A port is required here, and a bare TNS alias gives null; the real driver allows the
        // port to be left out (1521) and looks aliases up in tnsnames.ora.
        m = Pattern.compile("(?://)?[\\w.\\-]+:\\d+[/:]([\\w.$#\\-]+)").matcher(rest);
        return m.matches() ? m.group(1) : null;
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String service = service(url);
        if (service == null)
            throw error(17067, "Invalid connection string format, a valid format is: \"host:port:sid\"");
        String user = info.getProperty("user"), password = info.getProperty("password");
        if (user == null || user.isEmpty() || password == null || password.isEmpty())
            throw error(1017, "invalid username/password; logon denied");
        String h2 = h2(service);
        // a database SHUTDOWN closed takes only SYSDBA connects, to its idle instance, which can start it again
        if (down(service).exists() && info.getProperty("internal_logon") == null)
            throw error(1034, "ORACLE not available");
        user = user.toUpperCase();
        try (Connection admin = DriverManager.getConnection(h2, ADMIN, "")) {
            setUp(admin);
            PreparedStatement known = admin.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME = ?");
            known.setString(1, user);
            if (!known.executeQuery().next() && !ADMIN.equals(user)) {
                // the first connect creates the account with a schema of its name
                String quoted = '"' + user.replace("\"", "\"\"") + '"';
                Statement stmt = admin.createStatement();
                stmt.execute("CREATE USER " + quoted + " PASSWORD '" + password.replace("'", "''") + "'");
                stmt.execute("CREATE SCHEMA " + quoted + " AUTHORIZATION " + quoted);
                PreparedStatement add = admin.prepareStatement("INSERT INTO PUBLIC.ALL_USERS VALUES (?)");
                add.setString(1, user);
                add.executeUpdate();
            }
        }
        try {
            Connection conn = DriverManager.getConnection(h2, user, password);
            if (down(service).exists()) {
                conn.close();
                return idle();
            }
            conn.setSchema(user);
            conn.createStatement().execute("SET SCHEMA_SEARCH_PATH \"" + user.replace("\"", "\"\"") + "\", PUBLIC");
            return wrap(Connection.class, conn);
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    private static String h2(String service) {
        return "jdbc:h2:file:" + new File(folder(), service.toUpperCase()).getAbsolutePath() + ";MODE=Oracle;AUTO_SERVER=TRUE";
    }

    /** the marker of a database that is shut down */
    private static File down(String service) {
        return new File(folder(), service.toUpperCase() + ".down");
    }

    /** closes the database of the URL (SHUTDOWN ABORT: without a checkpoint); connects then fail with ORA-01034 */
    public static void shutdown(String url, boolean abort) throws SQLException {
        String service = service(url);
        try (Connection admin = DriverManager.getConnection(h2(service), ADMIN, "")) {
            admin.createStatement().execute(abort ? "SHUTDOWN IMMEDIATELY" : "SHUTDOWN");
        } catch (SQLException e) {
            // closing ends the admin connection too
        }
        try {
            down(service).createNewFile();
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    /** a SYSDBA session on an idle instance: it opens and closes, and all else fails with ORA-01034 */
    private static Connection idle() {
        boolean[] closed = { false };
        return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
            switch (method.getName()) {
            case "close": closed[0] = true; return null;
            case "isClosed": return closed[0];
            case "getAutoCommit": return true;
            case "setAutoCommit": case "commit": case "rollback": return null;
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            default: throw error(1034, "ORACLE not available");
            }
        });
    }

    /** opens the database of the URL again */
    public static void startup(String url) {
        down(service(url)).delete();
    }

    /** whether the database of the URL is shut down */
    public static boolean isDown(String url) {
        return down(service(url)).exists();
    }

    private static void setUp(Connection admin) throws SQLException {
        Statement stmt = admin.createStatement();
        stmt.execute("CREATE VIEW IF NOT EXISTS PUBLIC.ALL_OBJECTS AS "
                + "SELECT TABLE_SCHEMA OWNER, TABLE_NAME OBJECT_NAME, CASE TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END OBJECT_TYPE "
                + "FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'PUBLIC') "
                + "UNION ALL SELECT SEQUENCE_SCHEMA, SEQUENCE_NAME, 'SEQUENCE' FROM INFORMATION_SCHEMA.SEQUENCES "
                + "UNION ALL SELECT INDEX_SCHEMA, INDEX_NAME, 'INDEX' FROM INFORMATION_SCHEMA.INDEXES "
                + "UNION ALL SELECT TRIGGER_SCHEMA, TRIGGER_NAME, 'TRIGGER' FROM INFORMATION_SCHEMA.TRIGGERS "
                + "UNION ALL SELECT ROUTINE_SCHEMA, ROUTINE_NAME, ROUTINE_TYPE FROM INFORMATION_SCHEMA.ROUTINES "
                + "WHERE ROUTINE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'DBMS_METADATA')");
        // the accounts the driver created: H2 shows a user only itself
        stmt.execute("CREATE TABLE IF NOT EXISTS PUBLIC.ALL_USERS(USERNAME VARCHAR(128) PRIMARY KEY)");
        stmt.execute("GRANT SELECT ON PUBLIC.ALL_OBJECTS, PUBLIC.ALL_USERS TO PUBLIC");
        stmt.execute("CREATE SCHEMA IF NOT EXISTS DBMS_METADATA");
        stmt.execute("CREATE ALIAS IF NOT EXISTS DBMS_METADATA.GET_DDL FOR '" + Metadata.class.getName() + ".getDdl'");
    }

    static SQLException error(int code, String message) {
        return new SQLException(String.format("ORA-%05d: %s", code, message), "66000", code,
                new OracleDatabaseException(0, message));
    }

    private static final Map<Integer, Integer> CODES = Map.of(42000, 900, 42001, 900, 42102, 942, 42104, 942, 42122, 904,
            23505, 1, 23502, 1400, 42101, 955, 22012, 1476, 57014, 1013);

    /** an H2 error as the Oracle database reports it */
    static SQLException translate(SQLException e) {
        if (e.getCause() instanceof OracleDatabaseException)
            return e;
        if (e.getErrorCode() == 28000)
            return error(1017, "invalid username/password; logon denied");
        if (e.getErrorCode() == 90121)
            return error(1034, "ORACLE not available");
        String message = e.getMessage();
        int cut = message.indexOf("; SQL statement:");
        message = (cut < 0 ? message : message.substring(0, cut)).replaceAll(" \\[\\d+-\\d+\\]$", "");
        int position = 0, marker = message.indexOf("[*]"), quote = message.indexOf('"');
        if (0 <= quote && quote < marker)
            position = marker - quote - 1;
        // Codes not in the map pass H2's own number off as the ORA code, where the real driver
        // reports the database's code.
        int code = CODES.getOrDefault(e.getErrorCode(), e.getErrorCode());
        SQLException ret = new SQLException(String.format("ORA-%05d: %s", code, message), e.getSQLState(), code,
                new OracleDatabaseException(position, message));
        return ret;
    }

    /** hands every call on to H2, translating its errors; statements and metadata are wrapped too */
    @SuppressWarnings("unchecked")
    static <T> T wrap(Class<T> type, Object target) {
        return (T) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getName().equals("equals") && args.length == 1)
                return proxy == args[0];
            try {
                Object ret = method.invoke(target, args);
                Class<?> r = method.getReturnType();
                // Result sets, CLOBs and BLOBs come back unwrapped, so their errors keep H2's
                // codes and messages rather than the ORA- form the real driver gives.
                if (ret != null && r.isInterface() && r.getName().startsWith("java.sql.") && r != ResultSet.class
                        && r != java.sql.Clob.class && r != java.sql.Blob.class)
                    return wrap(r, ret);
                return ret;
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof SQLException && !(cause instanceof java.sql.SQLClientInfoException) ? translate((SQLException) cause) : cause;
            }
        });
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /**
     * A fixed 19 here; the real driver reports its own release.
     */
    public int getMajorVersion() {
        return 19;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
