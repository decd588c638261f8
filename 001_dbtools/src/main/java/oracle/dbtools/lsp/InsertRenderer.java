package oracle.dbtools.lsp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.raptor.utils.DataTypesUtil;

/**
 * Renders a result set as INSERT statements into the table of its first column.
 */
class InsertRenderer implements GridRenderer {
	public String render(ResultSet rs, Connection conn) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		int cols = rsmd.getColumnCount();
		String table = rsmd.getTableName(1);
		StringBuilder columns = new StringBuilder();
		for (int i = 1; i <= cols; ++i) {
			columns.append((1 < i ? "," : "") + rsmd.getColumnName(i));
		}
		String prefix = "insert into " + (table == null || table.isEmpty() ? "RESULT" : table) + " (" + columns + ") values (";
		StringBuilder ret = new StringBuilder();
		for (int line = 0; rs.next() && line++ < 10000; ) {
			ret.append(prefix);
			for (int i = 1; i <= cols; ++i) {
				Object o = rs.getObject(i);
				String value = DataTypesUtil.stringValueChecked(o, conn);
				if (o == null) {
					value = "NULL";
				} else if (!(o instanceof Number)) {
					value = "'" + value.replace("'", "''") + "'";
				}
				ret.append((1 < i ? "," : "") + value);
			}
			ret.append(");\n");
		}
		return ret.toString();
	}
}
