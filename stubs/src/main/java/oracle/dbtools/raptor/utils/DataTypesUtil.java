/* Stand-in for the maker's utilities: a column value as text. */
package oracle.dbtools.raptor.utils;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class DataTypesUtil {
    /** null becomes "", numbers their plain digits, large objects their content (binary as hex) */
    public static String stringValueChecked(Object o, Connection conn) throws SQLException {
        if (o == null)
            return "";
        if (o instanceof Clob)
            return ((Clob) o).getSubString(1, (int) ((Clob) o).length());
        if (o instanceof Blob)
            o = ((Blob) o).getBytes(1, (int) ((Blob) o).length());
        if (o instanceof byte[]) {
            StringBuilder ret = new StringBuilder();
            for (byte b : (byte[]) o)
                ret.append(String.format("%02X", b));
            return ret.toString();
        }
        if (o instanceof java.math.BigDecimal)
            return ((java.math.BigDecimal) o).stripTrailingZeros().toPlainString();
        return o.toString();
    }
}
