package oracle.dbtools.lsp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.raptor.utils.DataTypesUtil;

class CsvRenderer implements GridRenderer {
	public String render(ResultSet rs, Connection conn) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		StringBuilder ret = new StringBuilder();
		int cols = rsmd.getColumnCount();
		for (int i = 1; i <= cols; ++i) {
			ret.append((1 < i ? "," : "") + rsmd.getColumnName(i));
		}
		ret.append("\n");

		// The count check runs after rs.next(), so at most 10000 rows are written. A value holding a
		// comma, quote or line break is quoted, its quotes doubled.
		for (int line = 0; rs.next() && line++ < 10000; ) {
			for (int i = 1; i <= cols; ++i) {
				Object o = rs.getObject(i);
				String s = DataTypesUtil.stringValueChecked(o, conn);
				if (s.matches("(?s).*[,\"\r\n].*")) {
					s = '"' + s.replace("\"", "\"\"") + '"';
				}
				ret.append((1 < i ? "," : "") + s);
			}
			ret.append("\n");
		}
		return ret.toString();
	}
}
