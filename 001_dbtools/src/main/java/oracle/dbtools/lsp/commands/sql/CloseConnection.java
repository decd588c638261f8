/*
 * Codelens that closes a named database connection. It re-lexes its statement to recover the user,
 * password and connection string, closes the connection filed under their alias, and refreshes the
 * open documents.
 */
package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.Dictionary;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

/**
 * Close connection codelens
 * 
 * 
 */
public class CloseConnection extends CodeLens {
	public CloseConnection(ParseNode node, BackgroundParser parser) {
		super(node, "Close Connection", parser);
	}

	/**
	 * executeCommand gets invoked by the framework
	 */
	@Override
	public Object executeCommand(OutputStream send) {
		LanguageServer server = parser.languageServer;
		// reconstruct the statement text from the node's tokens
		// and lex it again to pick out user, password and connection
		String sql = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end);
		List<LexerToken> src = LexerToken.parse(sql);
		// This assumes the re-lexed statement has at least six tokens, with user, password and
		// connection at positions 1, 3 and 5. A shorter statement throws IndexOutOfBoundsException
		// here.
		String user = src.get(1).content;
		String pwd = src.get(3).content;
		String cStr = src.get(5).content.trim();
		// Surrounding double quotes are dropped, so "abc" becomes abc.
		if (cStr.startsWith("\""))
			cStr = cStr.substring(1, cStr.length() - 1);
		// This is the same alias EstablishConnection builds from its unquoted string, so the
		// connection opened there is the one found here.
		String connstr = Dictionary.connAlias(cStr, user, pwd);

		try {
			server.closeConnection(connstr);
			// Documents are refreshed only after a successful close.
			server.documentsBump(send);
		} catch (SQLException e) {
			LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), connstr);
		}

		return "OK";
	}
}
