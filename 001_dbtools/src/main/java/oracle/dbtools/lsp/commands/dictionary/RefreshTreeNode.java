/*
 * Refreshes an outline node the way ExpandTreeNode expands it, with the same skeleton branches,
 * symbol-to-type mapping and query templates. The difference is the second range passed to
 * documentInsert: it runs from the line after the node's first token to the line after the node's
 * last token, so it spans the node's current child lines. No folders are created here.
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

public class RefreshTreeNode extends CodeLens {

	public RefreshTreeNode(ParseNode node, BackgroundParser parser) {
		super(node, "Refresh tree node", parser);
	}

	@Override
	public Object executeCommand(OutputStream send) {
		int from = node.from;
		int to = node.to;
		final LanguageServer server = parser.languageServer;
		boolean done = parser.waitForParsingFinish();
		if (!done) {
			return new ResponseError(-32603, "Parsing failed to complete", server.getLastUrl());
		}
		int line1 = parser.charPos2LineNo1(parser.src.get(from).begin);
		int character1 = parser.src.get(from).begin - parser.lineNo2CharPos1(line1) + 1;
		Range range1 = new Range(new Position(line1 - 1, character1 - 1), new Position(line1 - 1, character1));
		int line2 = parser.charPos2LineNo1(parser.src.get(to - 1).end);
		int character2 = parser.src.get(to - 1).end - parser.lineNo2CharPos1(line2) + 1;
		Range range2 = new Range(new Position(line1, 0), new Position(line2, 0));
		String uri = server.getLastUrl().substring(1, server.getLastUrl().length()-1);

		// Finds the node for the same token span in the freshly parsed tree, hiding the lens's
		// node field.
		ParseNode node = parser.root.locate(from, to);
		if (node.contains("user_node")) {
			String indentedDict 
				= Dictionary.indent(
					Dictionary.dictionaryScheleton.replace("\n\n", "\n").replace("\n\r\n", "\n"), 2);
			server.getLSP().documentInsert(range1, range2, send, uri, "+", Util.sugarcoatText(indentedDict));
			return "OK";
		} else
		if (node.contains("other_datatypes_node")) {
			String indentedDict 
				= Dictionary.indent(
					Dictionary.nonessentialScheleton.replace("\n\n", "\n").replace("\n\r\n", "\n"), 2);
			server.getLSP().documentInsert(range1, range2, send, uri, "+", Util.sugarcoatText(indentedDict));
			return "OK";
		}

		ParseNode parent = node.parent();
		ParseNode grandParent = parent.parent();
		String schema = "USER";
		 if (grandParent == null || grandParent.contains("other_datatypes_node"))
			 // Other user nodes
			 ;
		 else {
			 // The schema literal is upper-cased with quotes doubled, as in ExpandTreeNode.
			 schema = "'"+parser.src.get(grandParent.from).content.toUpperCase().replace("'", "''")+"'";
		 }

		 int nodePayload = node.content()[0];
		 String symbol = parser.earley.allSymbols[nodePayload].toUpperCase();
		 int chop = symbol.indexOf("_NODE");
		 // The grammar symbol must contain "_NODE"; the text before it is the object type queried.
		 String objType = symbol.substring(0, chop);
		 
		// Casting null succeeds, so the null check below still catches a missing connection.
		Connection conn = (Connection) server.getLastConnection();
		if (conn == null)
			return new ResponseError(-32603, "Not connected", server.getLastUrl());
		try {
			String query;
			if (objType.equals("OTHER_USERS"))
				query = ExpandTreeNode.otherUsersQuery;
			else {
				query = ExpandTreeNode.allObjectsQuery;
				query = query.replace("`objType`", "'" + objType + "'");
				query = query.replace("`schema`", schema);
			}
			List<Item> items = Dictionary.query(query, conn);
			StringBuilder aggr = new StringBuilder();
			for (Item item : items) {
				// Unlike expanding, refreshing creates no per-user folders.
				aggr.append(Dictionary.indent("- "+item.name+"\n", grandParent!=null ? 3:1));
			}
			server.getLSP().documentInsert(range1,range2, send, uri,"+",Util.sugarcoatText(aggr.toString()));
			return "OK";
		} catch (SQLException e) {
			LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), conn);
		}
	}

}
