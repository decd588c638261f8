package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

/**
 * Run Query codelens
 */
public class Query extends CodeLens {
	/**
	 * constructor
	 * 
	 * @param node:   the parse node
	 * @param parser: the parser
	 */
	public Query(ParseNode node, BackgroundParser parser) {
		super(node, normalTitle, parser);
	}

	static final String normalTitle = "Query:";

	static final String cancelTitle = "Cancel running query:";

	volatile Statement stmt = null;

	@Override
	public boolean isRunning() {
		return stmt != null;
	}

	/**
	 * executeCommand gets invoked by the framework
	 */
	@Override
	public Object executeCommand(OutputStream send) {
		if (stmt != null) {
			try {
				stmt.cancel();
				// clicking on the command while a query is running cancels it
				command.title = normalTitle;
				parser.documentBump(send);
				return "OK";
			} catch (SQLException e1) {
				if (!(e1 instanceof SQLException) && !(e1 instanceof SQLSyntaxErrorException)) {
					LSP.LOG.log(Level.SEVERE, e1.getMessage(), e1);
				}
				return new ResponseError(-32603, Util.sugarcoatText(e1.getMessage()), stmt);
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
						stmt = null;
					} catch (SQLException e) {
					}
				}
			}

		}
		// reconstruct the statement text from the node's tokens
		String s = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end);
		// The trailing semicolon is stripped because the driver rejects it.
		if (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1);
		}
		String sql = s;
		LanguageServer server = parser.languageServer;
		Connection conn = (Connection) server.getLastConnection();
		if (conn == null) {
			return new ResponseError(-32099, "Not connected", server.getLastUrl());
		}
		try {
			stmt = conn.createStatement();
			Statement running = stmt;
			command.title = cancelTitle;
			parser.documentBump(send);
			// Previous failure markers are cleared before the new run.
			parser.failedCommand(null, null);
			// The query runs on its own thread so the request returns at once and a later click
			// can cancel it through the stmt field; the thread keeps to its own statement.
			new Thread() {
				@Override
				public void run() {
					ResultSet rs = null;
					try {
						rs = running.executeQuery(sql);
						// The output extension comes from the first four letters of the renderer's
						// class name; a trailing R is dropped, and INSE maps to sql.
						String fileExt = server.getRenderer().getClass().getSimpleName().substring(0, 4);
						if (fileExt.endsWith("R")) {
							fileExt = fileExt.substring(0, 3);
						}
						if (fileExt.equalsIgnoreCase("INSE")) {
							fileExt = "sql";
						}
						String content = server.getRenderer().render(rs, conn);
						fileExt = ".output." + fileExt.toLowerCase();
						// The output file sits beside the lens's own document, its quotes removed, with
						// .output.<ext> appended.
						String uri = parser.docUrl.substring(1, parser.docUrl.length() - 1) + fileExt;
						String url = '"' + uri + '"';
						server.getLSP().sendResultSet(send, uri, content);
						server.logStatement(sql, send);
						// SQL output gets its own parser, reused if one exists, tied to this
						// document's connection so it can be executed in turn.
						if (".output.sql".equals(fileExt)) {
							String connStr = parser.getAssociatedConnstr();
							BackgroundParser sqlParser = server.parsers.get(url);
							if (sqlParser == null) {
								sqlParser = BackgroundParser.factory(content, url, server);
								server.parsers.put(url, sqlParser);
							}
							server.associateConnection(sqlParser, connStr);
						}
						parser.languageServer.getLSP().notifyClient(send, "telemetry/event", "\"Query finished\"");
					} catch (Exception e) {
						if (!(e instanceof SQLException) && !(e instanceof SQLSyntaxErrorException)) {
							LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
						}
						if (e instanceof SQLException) {
							parser.failedCommand(node, e);
						}
					} finally {
						// Documents are refreshed on success or failure; unless the query was
						// cancelled meanwhile, the lens shows its normal title again. The result set
						// is closed before the statement.
						if (stmt == running) {
							command.title = normalTitle;
						}
						server.documentsBump(send);
						if (rs != null) {
							try {
								rs.close();
							} catch (SQLException e) {
							}
						}
						try {
							running.close();
							if (stmt == running) {
								stmt = null;
							}
						} catch (SQLException e) {
						}
					}
				}
			}.start();
		} catch (Exception e1) {
			if (!(e1 instanceof SQLException) && !(e1 instanceof SQLSyntaxErrorException)) {
				LSP.LOG.log(Level.SEVERE, e1.getMessage(), e1);
			}
			return new ResponseError(-32603, Util.sugarcoatText(e1.getMessage()), conn);
		}
		return "OK";
	}
}
