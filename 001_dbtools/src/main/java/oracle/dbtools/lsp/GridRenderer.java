/*
 * Builds a grid renderer from a format name matched without regard to case. Both "html" and "xml"
 * give the HTML renderer, and an unknown name raises an AssertionError. render turns a result set
 * into text, using the connection to format values.
 */
package oracle.dbtools.lsp;

import java.sql.Connection;
import java.sql.ResultSet;

public interface GridRenderer {
	public String render(ResultSet rs, Connection conn) throws Exception;
	public static GridRenderer factory(String type) {
		if ("html".equalsIgnoreCase(type) || "xml".equalsIgnoreCase(type)) {
			return new HtmlRenderer();
		} else if ("csv".equalsIgnoreCase(type)) {
			return new CsvRenderer();
		} else if ("json".equalsIgnoreCase(type)) {
			return new JsonRenderer();
		} else if ("insert".equalsIgnoreCase(type)) {
			return new InsertRenderer();
		} else {
			throw new AssertionError("VT: mismatching type: " + type);
		}
	}
}
