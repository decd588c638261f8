/*
 * Codelens that switches the auto-commit mode of the document's registered connection, taking the
 * mode from the first token of its parse node. ON or OFF match in any case, and any other token
 * leaves the connection unchanged.
 */
package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;

/**
 * Autocommit codelens
 *
 */
public class Autocommit extends CodeLens {
	public Autocommit(ParseNode node, BackgroundParser parser) {
		super(node, "Switch Autocommit mode", parser);
	}

	/**
	 * executeCommand gets invoked by the framework
	 */
	@Override
	public Object executeCommand(OutputStream send) {
		String mode = this.parser.tokenAt(this.node.from);
		Connection conn = (Connection) parser.getRegistry().getConnection();
		// Without a registered connection, no mode is applied and an error response naming the
		// document is returned.
		if (conn == null) {
			return new ResponseError(-32099, "Not connected: ", parser.docUrl);
		}
		try {

			if ("ON".equalsIgnoreCase(mode)) {
				conn.setAutoCommit(true);
			}
			if ("OFF".equalsIgnoreCase(mode)) {
				conn.setAutoCommit(false);
			}

		} catch (Exception e) {
			// Only exceptions that are not SQLExceptions are logged. SQL errors are reported to
			// the parser against this node, and the command still answers OK.
			if (!(e instanceof SQLException) && !(e instanceof SQLSyntaxErrorException)) {
				LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			}
			if (e instanceof SQLException) {
				parser.failedCommand(node, e);
			}
		}
		return "OK";
	}
}
