/*
 * Binds the dictionary registry's connection to the open parser of a named SQL file, then writes
 * that file's token list and parse tree to a companion ".tree" document. The lens text is lexed
 * again and its second token gives the file name. The language server supplies that file's parser.
 * After the registry is bound, the dump is sent through createFile and then documentsBump.
 */
package oracle.dbtools.lsp.commands.arbori;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class EstablishConnection extends CodeLens {

	public EstablishConnection(ParseNode node, BackgroundParser parser) {
		super(node, "Establish Connection", parser);
	}

	@Override
	public Object executeCommand(OutputStream send) {
		// node.to is exclusive, so the text runs from the begin of the first token to the end of
		// token to - 1.
		String cmd = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end);
		List<LexerToken> src = LexerToken.parse(cmd);
		// The command must lex to at least two tokens; a quoted name such as "a.sql" loses its
		// first and last characters.
		String filename = src.get(1).content;
		if (filename.startsWith("\""))
			filename = filename.substring(1, filename.length() - 1);
		final LanguageServer server = parser.languageServer;
		try {
			Registry registry = parser.getRegistry();
			BackgroundParser p = server.getParser(filename);
			if (p == null)
				return new ResponseError(-32603, Util.sugarcoatText("Please open associated sql file first"), "");
			// The connection is set before root and src are checked, so it stays bound even when
			// the next check returns an error.
			registry.setConnection(p);
			if (p.root == null || p.src == null)
				return new ResponseError(-32603, Util.sugarcoatText("p.root == null || p.src == null"), "");
			StringBuilder out = new StringBuilder("*** Lexical Analysis:\n");
			int j = 0;
			for (LexerToken t : p.src) {
				// Each dump line is two spaces, the token index, four spaces, then the token text.
				out.append("  " + j + "    ");
				out.append(t.toString());
				out.append("\n");
				j++;
			}
			out.append("*** ParseTree:\n");
			out.append(p.root.tree());
			String baseFileName = p.docUrl.substring(1, p.docUrl.length() - 1);
			String uri = baseFileName + ".tree";
			server.getLSP().createFile(send, uri, out.toString());
			server.documentsBump(send);
			return "OK";
		} catch (Exception e) {
			LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			// Any exception, including an index error from a one-token command, is logged and
			// returned as error -32603 with the file name as data.
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), filename);
		}
	}
}
