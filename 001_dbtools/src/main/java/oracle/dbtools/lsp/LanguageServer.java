package oracle.dbtools.lsp;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.app.CompletionList;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.lsp.dictionary.SymbolContext;
import oracle.dbtools.lsp.features.CodeAction;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.lsp.features.SemanticTokens;
import oracle.dbtools.lsp.features.WorkspaceEdit;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

/**
 * The server side of one client connection: the documents' parsers, keyed by quoted URI, and the
 * handlers LSP dispatches to. Requests without an implementation answer null.
 */
public class LanguageServer {
	private final LSP lsp;
	public Map<String, BackgroundParser> parsers = new ConcurrentHashMap<>();
	/** the workspace root, where the dictionary folders are created */
	public String dictionaryUri = "";
	private String lastUrl = null;
	private Object lastConnection = null;
	private GridRenderer renderer = GridRenderer.factory("csv");

	public LanguageServer(LSP lsp) {
		this.lsp = lsp;
	}

	public LSP getLSP() {
		return lsp;
	}

	/** quoted URI of the document last worked on */
	public String getLastUrl() {
		return lastUrl;
	}

	/** the connection last used or established */
	public Object getLastConnection() {
		return lastConnection;
	}

	public GridRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(GridRenderer renderer) {
		this.renderer = renderer;
	}

	/** member of a JSON object by name, or null */
	static NamedValue member(NamedValue value, String name) {
		if (value == null || value.composite == null) {
			return null;
		}
		for (NamedValue el : value.composite) {
			if (('"' + name + '"').equals(el.name)) {
				return el;
			}
		}
		return null;
	}

	static NamedValue member(NamedValue value, String name1, String name2) {
		return member(member(value, name1), name2);
	}

	/** a JSON string's text, escapes decoded */
	static String text(NamedValue value) {
		String s = Util.cleanText(value.atomic);
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 == s.length()) {
				ret.append(c);
				continue;
			}
			c = s.charAt(++i);
			switch (c) {
			case 'n': ret.append('\n'); break;
			case 'r': ret.append('\r'); break;
			case 't': ret.append('\t'); break;
			case 'b': ret.append('\b'); break;
			case 'f': ret.append('\f'); break;
			case 'u': ret.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
			default: ret.append(c);
			}
		}
		return ret.toString();
	}

	/** the parser of the request's textDocument, which becomes the last URL */
	private BackgroundParser parser(NamedValue params) {
		String uri = member(params, "textDocument", "uri").atomic;
		lastUrl = uri;
		return parsers.get(uri);
	}

	/** token index at the request's position, -1 when none */
	private int tokenAt(BackgroundParser parser, NamedValue params) {
		NamedValue position = member(params, "position");
		int line = Integer.parseInt(member(position, "line").atomic);
		int offset = parser.lineNo2CharPos0(line) + Integer.parseInt(member(position, "character").atomic);
		List<LexerToken> src = parser.src;
		for (int i = 0; i < src.size(); i++) {
			if (src.get(i).begin <= offset && offset <= src.get(i).end) {
				return i;
			}
		}
		return -1;
	}

	public String initialize(NamedValue params) {
		NamedValue root = member(params, "rootUri");
		if (root != null && root.atomic != null && !"null".equals(root.atomic)) {
			dictionaryUri = text(root);
		}
		StringBuilder types = new StringBuilder();
		for (String type : SemanticTokens.semanticTokenTypes) {
			types.append(types.length() == 0 ? "\"" : ",\"").append(type).append('"');
		}
		StringBuilder modifiers = new StringBuilder();
		for (String modifier : SemanticTokens.semanticTokenModifiers) {
			modifiers.append(modifiers.length() == 0 ? "\"" : ",\"").append(modifier).append('"');
		}
		return "{\"capabilities\":{\"textDocumentSync\":1,\"documentSymbolProvider\":true,\"foldingRangeProvider\":true,"
				+ "\"semanticTokensProvider\":{\"legend\":{\"tokenTypes\":[" + types + "],\"tokenModifiers\":[" + modifiers + "]},\"full\":true},"
				+ "\"definitionProvider\":true,\"renameProvider\":true,\"codeLensProvider\":{\"resolveProvider\":true},"
				+ "\"executeCommandProvider\":{\"commands\":[\"" + CodeLens.COMMAND + "\"]}}}";
	}

	public void initialized() {
	}

	public void didChangeWorkspaceFolders(NamedValue params) {
	}

	public void didChangeConfiguration(NamedValue params) {
	}

	public void didChangeWatchedFiles(NamedValue params) {
	}

	public Object workspaceSymbols(NamedValue params) {
		return null;
	}

	public String documentLink(NamedValue params) {
		return null;
	}

	public PublishDiagnosticsParams didOpenTextDocument(NamedValue params, OutputStream send) throws IOException {
		String uri = member(params, "textDocument", "uri").atomic;
		String text = text(member(params, "textDocument", "text"));
		lastUrl = uri;
		BackgroundParser parser = parsers.get(uri);
		if (parser != null) {
			return update(parser, text);
		}
		parser = BackgroundParser.factory(text, uri, this);
		parsers.put(uri, parser);
		if (parser.getRegistry().getConnection() == null) {
			parser.associateUnambiguousConnection();
			// parsed again, so that its symbols have the owner the connection gives
			if (parser.getRegistry().getConnection() != null) {
				return update(parser, text);
			}
		}
		return parser.publishDiagnostics();
	}

	/** reparses the new text and waits until its semantic actions have run */
	private PublishDiagnosticsParams update(BackgroundParser parser, String text) {
		CodeLens[] old = parser.codeLens;
		parser.updateText(text);
		parser.waitForArboriFinish();
		// a lens whose statement is still running stays, so that running it again cancels the statement
		for (int i = 0; old != null && parser.codeLens != null && i < parser.codeLens.length; i++) {
			for (CodeLens lens : old) {
				if (lens.isRunning() && lens.node.from == parser.codeLens[i].node.from && lens.getClass() == parser.codeLens[i].getClass()) {
					parser.codeLens[i] = lens;
				}
			}
		}
		return parser.publishDiagnostics();
	}

	public PublishDiagnosticsParams didChangeTextDocument(NamedValue params) {
		BackgroundParser parser = parser(params);
		NamedValue changes = member(params, "contentChanges");
		NamedValue last = changes.composite.get(changes.composite.size() - 1);
		return update(parser, text(member(last, "text")));
	}

	public void willSaveTextDocument(NamedValue params) {
	}

	public String willSaveWaitUntilTextDocument(NamedValue params) {
		return null;
	}

	public void didSaveTextDocument(NamedValue params) {
	}

	public void didCloseTextDocument(NamedValue params) {
		BackgroundParser parser = parsers.remove(member(params, "textDocument", "uri").atomic);
		if (parser != null) {
			parser.quit = true;
		}
	}

	public CompletionList completion(NamedValue params) {
		return null;
	}

	public String resolveCompletionItem(NamedValue params) {
		return null;
	}

	public String hover(int id, NamedValue params) {
		return null;
	}

	public String signatureHelp(NamedValue params) {
		return null;
	}

	public Object gotoDefinition(NamedValue params, OutputStream send) {
		BackgroundParser parser = parser(params);
		if (parser == null || !parser.waitForArboriFinish()) {
			return null;
		}
		SymbolContext symbol = parser.getRegistry().getSymbol(tokenAt(parser, params));
		if (symbol == null) {
			return null;
		}
		return parser.locate(send, symbol);
	}

	public String findReferences(NamedValue params) {
		return null;
	}

	public Jsonable[] documentSymbol(NamedValue params) {
		BackgroundParser parser = parser(params);
		parser.waitForParsingFinish();
		if (parser.src.isEmpty()) {
			return new Jsonable[0];
		}
		return parser.filter(parser.root).toArray(new Jsonable[0]);
	}

	public CodeAction codeAction(NamedValue params) {
		return null;
	}

	public Jsonable[] codeLens(NamedValue params) {
		BackgroundParser parser = parser(params);
		parser.waitForArboriFinish();
		return parser.codeLens;
	}

	/** the lens named by a command's arguments (document URI and lens index) */
	private CodeLens lens(NamedValue arguments) {
		BackgroundParser parser = parsers.get('"' + text(arguments.composite.get(0)) + '"');
		int index = Integer.parseInt(text(arguments.composite.get(1)));
		if (parser == null || parser.codeLens == null || index < 0 || parser.codeLens.length <= index) {
			return null;
		}
		return parser.codeLens[index];
	}

	public Jsonable resolveCodeLens(NamedValue params) {
		return lens(member(params, "command", "arguments"));
	}

	public String prepareRename(NamedValue params) {
		return null;
	}

	/** edits every recorded occurrence of the declared symbol at the position */
	public WorkspaceEdit rename(NamedValue params) {
		BackgroundParser parser = parser(params);
		parser.waitForArboriFinish();
		SymbolContext symbol = parser.getRegistry().getSymbol(tokenAt(parser, params));
		if (symbol == null || symbol.declaration == -1) {
			return null;
		}
		String newName = text(member(params, "newName"));
		Map<Range, String> changes = new TreeMap<>();
		for (SymbolContext occurrence : parser.getRegistry().getSymbols().values()) {
			if (occurrence.declaration == symbol.declaration) {
				LexerToken token = parser.src.get(occurrence.from);
				int line = parser.charPos2LineNo0(token.begin);
				int character = token.begin - parser.lineNo2CharPos0(line);
				changes.put(new Range(new Position(line, character), new Position(line, character + token.content.length())), newName);
			}
		}
		return new WorkspaceEdit(Util.cleanText(lastUrl), changes);
	}

	public String formatting(NamedValue params) {
		return null;
	}

	public Jsonable[] foldingRange(NamedValue params) {
		BackgroundParser parser = parser(params);
		parser.waitForArboriFinish();
		return parser.foldingRanges.toArray(new Jsonable[0]);
	}

	public Jsonable[] colorPresentation(NamedValue params) {
		return null;
	}

	public Jsonable[] documentColor(NamedValue params) {
		return null;
	}

	public Jsonable semanticTokensFull(NamedValue params) {
		BackgroundParser parser = parser(params);
		parser.waitForArboriFinish();
		return new SemanticTokens(parser);
	}

	/** runs the lens named by the arguments, on its document's connection when it has one */
	public Object executeCommand(NamedValue params, OutputStream send) {
		CodeLens lens = lens(member(params, "arguments"));
		if (lens == null) {
			return new ResponseError(-32602, "No such command", null);
		}
		lastUrl = lens.parser.docUrl;
		if (lens.parser.getRegistry().getConnection() instanceof Connection) {
			lastConnection = lens.parser.getRegistry().getConnection();
		}
		Object ret = lens.executeCommand(send);
		if (lens.parser.getRegistry().getConnection() instanceof Connection) {
			lastConnection = lens.parser.getRegistry().getConnection();
		}
		return ret;
	}

	public void doAsyncWork() {
	}

	/** bumps every document, so the client sends it again and its lenses are renewed */
	public void documentsBump(OutputStream send) {
		for (BackgroundParser parser : parsers.values()) {
			parser.documentBump(send);
		}
	}

	public void logStatement(String sql, OutputStream send) {
		LSP.LOG.info("Executed: " + sql);
	}

	public BackgroundParser getParser(String filename) {
		for (Map.Entry<String, BackgroundParser> e : parsers.entrySet()) {
			String uri = Util.cleanText(e.getKey());
			if (uri.equals(filename) || uri.endsWith("/" + filename)) {
				return e.getValue();
			}
		}
		return null;
	}

	/** the open connection registered under a connection alias, or null */
	public Object getConnection(String connStr) {
		for (BackgroundParser parser : parsers.values()) {
			Registry registry = parser.getRegistry();
			if (connStr.equals(registry.getConnString()) && registry.getConnection() instanceof Connection) {
				return registry.getConnection();
			}
		}
		return null;
	}

	/** gives the parser the connection another document holds under connStr */
	public void associateConnection(BackgroundParser parser, String connStr) {
		for (BackgroundParser other : parsers.values()) {
			if (other != parser && connStr != null && connStr.equals(other.getRegistry().getConnString())
					&& other.getRegistry().getClass() == parser.getRegistry().getClass()) {
				parser.getRegistry().copyConnection(other.getRegistry());
				return;
			}
		}
	}

	/** the registry of the only database connection open, or null when there are none or several */
	public Registry getUnambiguousConnectedRegistry() {
		Set<String> connections = new HashSet<>();
		Registry ret = null;
		for (BackgroundParser parser : parsers.values()) {
			Registry registry = parser.getRegistry();
			if (registry.getConnection() instanceof Connection) {
				connections.add(registry.getConnString());
				ret = registry;
			}
		}
		return connections.size() == 1 ? ret : null;
	}

	public void closeConnection(String connStr) throws SQLException {
		Collection<BackgroundParser> all = parsers.values();
		for (BackgroundParser parser : all) {
			Registry registry = parser.getRegistry();
			if (connStr.equals(registry.getConnString())) {
				if (registry.getConnection() == lastConnection) {
					lastConnection = null;
				}
				registry.closeConnection();
			}
		}
	}
}
