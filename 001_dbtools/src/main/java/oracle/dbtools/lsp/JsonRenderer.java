package oracle.dbtools.lsp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.parser.json.Util;
import oracle.dbtools.raptor.utils.DataTypesUtil;

/**
 * Renders a result set as a JSON array with one object per row; SQL NULL stays null.
 */
class JsonRenderer implements GridRenderer {
	public String render(ResultSet rs, Connection conn) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		int cols = rsmd.getColumnCount();
		StringBuilder ret = new StringBuilder("[");
		for (int line = 0; rs.next() && line++ < 10000; ) {
			ret.append(1 < line ? ",\n {" : "\n {");
			for (int i = 1; i <= cols; ++i) {
				Object o = rs.getObject(i);
				String value = o == null ? "null" : '"' + Util.sugarcoatText(DataTypesUtil.stringValueChecked(o, conn)) + '"';
				ret.append((1 < i ? ", " : "") + '"' + Util.sugarcoatText(rsmd.getColumnName(i)) + "\": " + value);
			}
			ret.append("}");
		}
		return ret.append("\n]\n").toString();
	}
}
