/* Stand-in for the database's DBMS_METADATA.GET_DDL: an object's DDL rebuilt from H2's information schema. */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Metadata {
    public static String getDdl(Connection conn, String type, String name, String owner) throws SQLException {
        String sql;
        switch (type == null ? "" : type.toUpperCase()) {
        case "TABLE":
            sql = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE "
                    + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND TABLE_SCHEMA = ? ORDER BY ORDINAL_POSITION";
            break;
        case "VIEW":
            sql = "SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = ? AND TABLE_SCHEMA = ?";
            break;
        case "SEQUENCE":
            sql = "SELECT START_VALUE, INCREMENT FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_NAME = ? AND SEQUENCE_SCHEMA = ?";
            break;
        case "INDEX":
            sql = "SELECT C.COLUMN_NAME, I.TABLE_NAME FROM INFORMATION_SCHEMA.INDEX_COLUMNS C JOIN INFORMATION_SCHEMA.INDEXES I "
                    + "ON I.INDEX_NAME = C.INDEX_NAME AND I.INDEX_SCHEMA = C.INDEX_SCHEMA WHERE C.INDEX_NAME = ? AND C.INDEX_SCHEMA = ? "
                    + "ORDER BY C.ORDINAL_POSITION";
            break;
        // Only TABLE, VIEW, SEQUENCE and INDEX are built here, and any other type, such as
        // PROCEDURE or TRIGGER, ends in ORA-31603, whereas DBMS_METADATA.GET_DDL returns DDL for
        // those types as well.
        default:
            throw notFound(type, name, owner);
        }
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, name);
        // A null owner matches no row and ends in ORA-31603, unlike DBMS_METADATA.GET_DDL, where a
        // null schema means the current user's schema.
        stmt.setString(2, owner);
        ResultSet rs = stmt.executeQuery();
        StringBuilder body = new StringBuilder();
        String object = owner + "." + name, table = null;
        while (rs.next()) {
            switch (type.toUpperCase()) {
            case "TABLE":
                body.append(body.length() == 0 ? "" : ",\n").append("  ").append(rs.getString(1)).append(' ')
                        .append(oracleType(rs.getString(2), rs.getObject(3), rs.getObject(4), rs.getObject(5)))
                        .append("NO".equals(rs.getString(6)) ? " NOT NULL" : "");
                break;
            case "VIEW":
                return "CREATE OR REPLACE VIEW " + object + " AS\n" + rs.getString(1);
            case "SEQUENCE":
                return "CREATE SEQUENCE " + object + " START WITH " + rs.getLong(1) + " INCREMENT BY " + rs.getLong(2);
            default:
                body.append(body.length() == 0 ? "" : ", ").append(rs.getString(1));
                table = rs.getString(2);
            }
        }
        if (body.length() == 0)
            throw notFound(type, name, owner);
        if (table != null)
            return "CREATE INDEX " + object + " ON " + owner + "." + table + " (" + body + ")";
        return "CREATE TABLE " + object + " (\n" + body + "\n)";
    }

    private static String oracleType(String h2Type, Object length, Object precision, Object scale) {
        switch (h2Type) {
        case "CHARACTER VARYING":
            return "VARCHAR2(" + length + ")";
        case "CHARACTER":
            return "CHAR(" + length + ")";
        case "CHARACTER LARGE OBJECT":
            return "CLOB";
        case "BINARY LARGE OBJECT":
            return "BLOB";
        case "NUMERIC": case "DECIMAL": case "DECFLOAT":
            return "NUMBER(" + precision + (scale == null || ((Number) scale).intValue() == 0 ? "" : "," + scale) + ")";
        case "INTEGER": case "BIGINT": case "SMALLINT": case "TINYINT":
            return "NUMBER";
        default:
            return h2Type;
        }
    }

    private static SQLException notFound(String type, String name, String owner) {
        return OracleDriver.error(31603, "object \"" + name + "\" of type " + type + " not found in schema \"" + owner + "\"");
    }
}
