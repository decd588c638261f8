/*
 * Expands a node of the data-dictionary outline document by inserting child lines under the lens
 * line. User nodes and "other datatypes" nodes get a fixed skeleton from Dictionary; the second
 * also creates a folder for each listed object kind. Any other node's grammar symbol gives an
 * object type. That type is queried over the server's last connection, and each returned name is
 * inserted as a "- name" line. RefreshTreeNode reuses both query templates.
 */
package oracle.dbtools.lsp.commands.dictionary;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.Dictionary;
import oracle.dbtools.lsp.dictionary.Item;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class ExpandTreeNode extends CodeLens {
	
	/**
	 * Returns every other database user, with null type and owner so its columns match
	 * allObjectsQuery.
	 */
	final static String otherUsersQuery
		= "SELECT USERNAME object_name, null object_type, null owner from ALL_USERS where USERNAME != USER order by USERNAME";

	/**
	 * `objType` and `schema` are replaced as plain text before the query runs; schema becomes
	 * either USER or a quoted literal.
	 */
	final static String allObjectsQuery 
		= "select object_name, object_type, null owner from all_objects \n"
		+ "where object_type = `objType` and owner=`schema`\n"
		+ "order by object_name";

	public ExpandTreeNode(ParseNode node, BackgroundParser parser) {
		super(node, "Expand tree node", parser);
	}

	@Override
	public Object executeCommand(OutputStream send) {
		int from = node.from;
		int to = node.to;
		LanguageServer server = parser.languageServer;
		// Waits for the background parse so that src, root and the line tables match the current
		// text.
		boolean done = parser.waitForParsingFinish();
		if (!done) {
			return new ResponseError(-32603, "Parsing failed to complete", server.getLastUrl());
		}
		int line = parser.charPos2LineNo1(parser.src.get(from).begin);
		int character = parser.src.get(from).begin - parser.lineNo2CharPos1(line) + 1;
		Range pos1 = new Range(new Position(line - 1, character - 1), new Position(line - 1, character));
		Range pos2 = new Range(new Position(line, 0), new Position(line, 0));
		// The last URL has a quote at each end, which is removed.
		String uri = server.getLastUrl().substring(1, server.getLastUrl().length()-1);

		// Finds the node for the same token span in the current tree; this local hides the lens's
		// node field.
		ParseNode node = parser.root.locate(from, to);
		if (node.contains("user_node")) {
			String indentedDict 
				= Dictionary.indent(
					Dictionary.dictionaryScheleton.replace("\n\n", "\n").replace("\n\r\n", "\n"), 2);
			server.getLSP().documentInsert(pos1, pos2, send, uri, "+", Util.sugarcoatText(indentedDict));
			return "OK";
		} else
		if (node.contains("other_datatypes_node")) {
			String indentedDict 
				= Dictionary.indent(
					Dictionary.nonessentialScheleton.replace("\n\n", "\n").replace("\n\r\n", "\n"), 2);
			server.getLSP().documentInsert(pos1, pos2, send, uri, "+", Util.sugarcoatText(indentedDict));
			// create directory structure as well
			LanguageServer languageServer = parser.languageServer;
			// Folders are created under dictionaryUri plus the registry's directory name.
			String folder = languageServer.dictionaryUri + '/' + ((Dictionary) parser.getRegistry()).dirName();
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/INDEXES");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/MATERIALIZED VIEWS");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/MATERIALIZED VIEW LOGS");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/OPERATORS");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/TYPES");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/QUEUES");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/QUEUE TABLES");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/SEQUENCES");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/SYNONYMS");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/PUBLIC SYNONYMS");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/DATABASE LINKS");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/DIRECTORIES");
				languageServer.getLSP().createDirectory(send, folder + "/Other Datatypes/EDITIONS");
			return "OK";
		}

		ParseNode parent = node.parent();
		// With no grandparent, or under "other datatypes", the schema stays the USER function.
		// Otherwise the grandparent's first token names the schema, upper-cased and with quotes
		// doubled: o'x becomes 'O''X'.
		ParseNode grandParent = parent.parent();
		String schema = "USER";
		 if (grandParent == null || grandParent.contains("other_datatypes_node"))
			 // Other user nodes
			 ;
		 else {
			 schema = "'"+parser.src.get(grandParent.from).content.toUpperCase().replace("'", "''")+"'";
		 }

		 // The node's first payload indexes the grammar symbols, and the part before "_NODE" is
		 // the object type. For example, tables_node gives TABLES. The symbol must contain
		 // "_NODE".
		 int nodePayload = node.content()[0];
		 String symbol = parser.earley.allSymbols[nodePayload].toUpperCase();
		 int chop = symbol.indexOf("_NODE");
		 String objType = symbol.substring(0, chop);
		 
		// The connection is checked only after the skeleton branches, so those branches work
		// without one.
		Object conn = server.getLastConnection();
		if (conn == null)
			return new ResponseError(-32603, "Not connected", server.getLastUrl());
		try {
			String query;
			if (objType.equals("OTHER_USERS"))
				query = otherUsersQuery;
			else {
				query = allObjectsQuery;
				query = query.replace("`objType`", "'" + objType + "'");
				query = query.replace("`schema`", schema);
			}
			List<Item> items = Dictionary.query(query, (Connection) conn);
			StringBuilder aggr = new StringBuilder();
			for (Item item : items) {
				// Items are indented 3 under a schema grandparent and 1 at the top level.
				aggr.append(Dictionary.indent("- "+item.name+"\n", grandParent!=null ? 3:1));
				if (objType.equals("OTHER_USERS")) {
					LanguageServer languageServer = parser.languageServer;
					String folder = languageServer.dictionaryUri + '/' + ((Dictionary) parser.getRegistry()).dirName();
					// Each other user also gets a folder under "Other Users".
					languageServer.getLSP().createDirectory(send,folder+"/Other Users/"+item.name);
				}
			}
			server.getLSP().documentInsert(pos1,pos2, send, uri,"+",Util.sugarcoatText(aggr.toString()));

			return "OK";
		} catch (SQLException e) {
			LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			// SQL errors are logged and returned with the connection object as the error data.
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), conn);
		}
	}

}
