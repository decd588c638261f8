/* Stand-in for the Oracle JDBC driver: the database's error, with where in the SQL it occurred. */
package oracle.jdbc;

@SuppressWarnings("serial")
public class OracleDatabaseException extends Exception {
    private final int errorPosition;
    private final int oracleErrorNumber;
    private final String sql;

    public OracleDatabaseException(int errorPosition, int oracleErrorNumber, String message, String sql, String originalSql) {
        super(message);
        this.errorPosition = errorPosition;
        this.oracleErrorNumber = oracleErrorNumber;
        this.sql = sql;
    }

    /** offset in the SQL where the error was found, 0 when unknown */
    public int getErrorPosition() {
        return errorPosition;
    }

    public int getOracleErrorNumber() {
        return oracleErrorNumber;
    }

    public String getSql() {
        return sql;
    }
}
