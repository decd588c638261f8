package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;
import java.sql.Connection;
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
 * Run ExecuteSql codelens
 * 
 * 
 */
public class ExecuteSql extends CodeLens {
	/**
	 * constructor
	 * 
	 * @param node:   the parse node
	 * @param parser: the parser
	 */
	public ExecuteSql(ParseNode node, BackgroundParser parser) {
		super(node, normalTitle, parser);
	}

	String result = "";

	static final String normalTitle = "Execute statement:";

	static final String cancelTitle = "Cancel running statement:";

	volatile Statement stmt = null;

	@Override
	public boolean isRunning() {
		return stmt != null;
	}

	/** waits while a statement started here runs */
	void waitForFinish() {
		while (stmt != null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * executeCommand gets invoked by the framework
	 */
	@Override
	public Object executeCommand(OutputStream send) {
		// A non-null statement means one is still running, so this click cancels it instead of
		// starting another.
		if (stmt != null) {
			try {
				stmt.cancel();
				// clicking on the command while a statement is running cancels
				// it
				command.title = normalTitle;
				parser.documentBump(send);
				return "OK";
			} catch (SQLException e1) {
				if (!(e1 instanceof SQLException) && !(e1 instanceof SQLSyntaxErrorException)) {
					LSP.LOG.log(Level.SEVERE, e1.getMessage(), e1);
				}
				// Only SQLException can reach here, so nothing is logged.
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
		// EXECUTE is a client command, so its body is wrapped in an anonymous block; other
		// statements lose a trailing semicolon, which the driver would reject.
		if (s.toUpperCase().startsWith("EXECUTE ")) {
			s = "begin \n" + s.substring("EXECUTE ".length()) + "\n end;";
		} else if (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1);
		}
		String sql = s;
		LanguageServer server = parser.languageServer;
		// The statement runs on the most recently used connection, not one tied to this document.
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
			// The statement runs on its own thread so the request returns at once and a later
			// click can cancel it through the stmt field; the thread keeps to its own statement.
			new Thread() {
				@Override
				public void run() {
					try {
						running.execute(sql);
						result = sql + "\n-- OK";
						server.logStatement(sql, send);
						parser.languageServer.getLSP().notifyClient(send, "telemetry/event", "\"Statement finished\"");
					} catch (Exception e) {
						if (!(e instanceof SQLException) && !(e instanceof SQLSyntaxErrorException)) {
							LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
						}
						result = sql + "\n-- " + e.getMessage();
						if (e instanceof SQLException) {
							parser.failedCommand(node, e);
						}
					} finally {
						// Documents are refreshed whether or not the statement succeeded; unless the
						// run was cancelled meanwhile, the lens shows its normal title again and
						// clearing stmt lets the next click run again.
						if (stmt == running) {
							command.title = normalTitle;
						}
						server.documentsBump(send);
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
