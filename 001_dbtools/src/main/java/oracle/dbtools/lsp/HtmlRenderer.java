package oracle.dbtools.lsp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.raptor.utils.DataTypesUtil;

/**
 * Renders a result set as an HTML table; also used for "xml".
 */
class HtmlRenderer implements GridRenderer {
	public String render(ResultSet rs, Connection conn) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		int cols = rsmd.getColumnCount();
		StringBuilder ret = new StringBuilder("<table>\n<tr>");
		for (int i = 1; i <= cols; ++i) {
			ret.append("<th>" + escape(rsmd.getColumnName(i)) + "</th>");
		}
		ret.append("</tr>\n");
		for (int line = 0; rs.next() && line++ < 10000; ) {
			ret.append("<tr>");
			for (int i = 1; i <= cols; ++i) {
				ret.append("<td>" + escape(DataTypesUtil.stringValueChecked(rs.getObject(i), conn)) + "</td>");
			}
			ret.append("</tr>\n");
		}
		return ret.append("</table>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
