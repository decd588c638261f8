/* Stand-in for the Oracle JDBC driver: the database's error, with where in the SQL it occurred. */
package oracle.jdbc;

@SuppressWarnings("serial")
public class OracleDatabaseException extends Exception {
    private final int errorPosition;

    public OracleDatabaseException(int errorPosition, String message) {
        super(message);
        this.errorPosition = errorPosition;
    }

    /** offset in the SQL where the error was found, 0 when unknown */
    public int getErrorPosition() {
        return errorPosition;
    }
}
