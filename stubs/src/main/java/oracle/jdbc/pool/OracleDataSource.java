/* Stand-in for the Oracle JDBC driver's data source: hands on to the stand-in driver. */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

public class OracleDataSource {
    private String url;

    public void setURL(String url) {
        this.url = url;
    }

    /** a connect without credentials, as the listener sees it */
    public Connection getConnection() throws SQLException {
        // This always fails with ORA-01017 here, as no user or password is passed; the real data
        // source sends the user and password set on it.
        return new OracleDriver().connect(url, new Properties());
    }
}
