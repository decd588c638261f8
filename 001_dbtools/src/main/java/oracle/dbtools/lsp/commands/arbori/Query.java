/*
 * Builds an Arbori program from the whole lens document and evaluates it against the SQL document
 * bound as the registry connection. For a lens on a rule, the predicate named by the lens's first
 * token is written as CSV to a ".output.csv" companion file. Boolean bind variables are forced
 * true and the struct is set to "JS" before evaluation. When evaluation finishes, a "Query
 * finished" telemetry event is sent and "OK" is returned. Assertion failures and I/O errors become
 * -32603 responses carrying the lens statement.
 */
package oracle.dbtools.lsp.commands.arbori;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.arbori.Tuple;
import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class Query extends CodeLens {
	/**
	 * Default lens title, used by the two-argument constructor.
	 */
	static final String normalTitle = "Query:";

	public Query(ParseNode node, BackgroundParser parser) {
		this(node, parser, normalTitle);
	}
	
	public Query(ParseNode node, BackgroundParser parser, String title) {
		super(node, title, parser);
	}
	
	@Override
	public Object executeCommand(OutputStream send) {
		// Only used as context in error responses; the program is built from the whole parser text.
		String statement = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end);
		final LanguageServer server = parser.languageServer;
		try {
			SqlProgram r = new SqlProgram(parser.text) {
				@Override
				public Boolean getBoolBindVar(String name) {
					return true;
				}
			};
			r.setStruct("JS");
			// The program runs over the SQL document that Establish Connection bound.
			BackgroundParser sql = (BackgroundParser) parser.getRegistry().getConnection();
			if (sql == null)
				return new ResponseError(-32099, "Not connected", parser.docUrl);
			Map<String, MaterializedPredicate> output = r.eval(new Parsed(sql.text, sql.src, sql.root), sql);

			if (node.contains("rule")) {
				String content = parser.src.get(node.from).content;
				MaterializedPredicate p = output.get(content);
				String fileExt = ".output.csv";
				// The lens's document URL is quoted, so its first and last characters are removed
				// before adding the ".output.csv" extension.
				String uri = parser.docUrl.substring(1, parser.docUrl.length()-1)+fileExt;
				server.getLSP().createFile(send, uri, render(p));
			}
			// The telemetry event is sent whether or not a CSV file was written.
			parser.languageServer.getLSP().notifyClient(send, "telemetry/event", "\"Query finished\"");
			return "OK";
		} catch (AssertionError e) {
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), statement);
		} catch (IOException e) {
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), statement);
		}
	}

	/**
	 * Writes a header row of the attribute names, then one row per tuple with each attribute's
	 * parse node in double quotes. For example, attributes a,b and one tuple give "a,b" followed
	 * by "x","y".
	 */
	private String render(MaterializedPredicate rs) {	
		StringBuilder ret = new StringBuilder();
		int cols = rs.arity();
		for(int i = 0; i < cols; ++i) {
			if (0 < i)
				ret.append(",");
			ret.append(rs.getAttribute(i));
		}
		ret.append("\n");
		
		for(Tuple tu : rs.getTuples()) {
			for(int i = 0; i < cols; ++i) {
				String attr = rs.getAttribute(i);
				ParseNode pn = rs.getAttribute(tu,attr);
				if (0 < i)
					ret.append(",");
				ret.append('"'+pn.toString()+'"');
			}
			ret.append("\n");
		}
		return ret.toString();
	}
}
