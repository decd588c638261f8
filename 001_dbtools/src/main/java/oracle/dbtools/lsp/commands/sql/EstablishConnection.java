package oracle.dbtools.lsp.commands.sql;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.Dictionary;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

/**
 * Connect codelens
 *
 */
public class EstablishConnection extends CodeLens {
	String user;
	String pwd;
	String conn;

	/**
	 * constructor
	 * 
	 * @param node:     the parse node
	 * @param parser:   the parser
	 * @param user:     user name
	 * @param pwd:      password
	 * @param conn:     connection string
	 */
	public EstablishConnection(ParseNode node, BackgroundParser parser, String user, String pwd, String conn) {
		super(node, "Establish Connection", parser);
		this.user = user;
		this.pwd = pwd;
		this.conn = conn;
	}

	/**
	 * executeCommand gets invoked by the framework
	 */
	@Override
	public Object executeCommand(OutputStream send) {
		// The surrounding quotes are stripped once and the field itself is overwritten, so a
		// second run sees the bare string.
		if (conn.startsWith("\""))
			conn = conn.substring(1, conn.length() - 1);
		LanguageServer server = parser.languageServer;
		// The alias is computed from the unquoted string and must match the one CloseConnection
		// derives to find this connection.
		String cStr = Dictionary.connAlias(conn, user, pwd);
		try {
			Connection connection = DriverManager.getConnection(conn, user, pwd);
			parser.getRegistry().setConnection(cStr, connection);
			// The dictionary is set up only after the registry holds the connection; a failure
			// here still leaves that connection registered.
			connectDictionary(send, connection, this.user, this.pwd, this.conn);
			server.documentsBump(send);
		} catch (Exception e) {
			LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			// Only the user name is logged, never the password.
			LSP.LOG.log(Level.SEVERE, "user=" + user, e);
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), conn);
		}
		return "OK";
	}

	/**
	 * creates the dictionary folder structure
	 * 
	 * @param send           where to send the data
	 * @param connection     current connection
	 * @param user           current user
	 * @param pwd            password
	 * @param conStr         connection string
	 * 
	 * @throws IOException   various error on file operation
	 * @throws SQLException  database error
	 */
	public void connectDictionary(OutputStream send, Connection connection, String user, String pwd, String conStr)
			throws IOException, SQLException {
		// The dictionary file starts with a connect command so that reopening it reconnects with
		// the same credentials.
		String content = "connect " + Dictionary.connCmdArg(conStr, user, pwd) + "\n\n"
				+ Dictionary.dictionaryScheleton;
		LanguageServer languageServer = parser.languageServer;
		String folder = languageServer.dictionaryUri + '/' + Dictionary.dirName(conStr, user, pwd);
		languageServer.getLSP().createDirectory(send, folder + "/TABLES");
		languageServer.getLSP().createDirectory(send, folder + "/VIEWS");
		languageServer.getLSP().createDirectory(send, folder + "/PACKAGES");
		languageServer.getLSP().createDirectory(send, folder + "/PROCEDURES");
		languageServer.getLSP().createDirectory(send, folder + "/FUNCTIONS");
		languageServer.getLSP().createDirectory(send, folder + "/TRIGGERS");
		String uri = folder + "/dbobjects." + Dictionary.fileExt;
		String url = '"' + uri + '"';
		// The parser is keyed by the quoted URI, which is the form used for keys in the parsers
		// map.
		BackgroundParser dictParser = BackgroundParser.factory(content, url, languageServer);
		languageServer.parsers.put(url, dictParser);
		Registry registry = dictParser.getRegistry();
		// The dictionary parser gets the same live connection under the same alias, not a new one.
		registry.setConnection(Dictionary.connAlias(conStr, user, pwd), connection);
		languageServer.getLSP().createFile(send, uri, content);
	}
}
