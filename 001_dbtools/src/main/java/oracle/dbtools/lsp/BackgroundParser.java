/*
 * Keeps one document's text and everything derived from it: a line map, two token lists, an Earley
 * matrix, a parse tree, folding ranges and code lenses. Subclass constructors pick the grammar and
 * top symbol, set a registry, then call lateInit. lateInit parses once on the caller's thread and
 * then starts a thread that reparses whenever updateText has cleared src. Each parse ends by
 * evaluating an Arbori program, compiled once from semanticActionsFile, against the tree with this
 * parser as its callback target. The other methods turn token spans into LSP positions, symbols
 * and diagnostics, or open dictionary objects as new documents.
 */
package oracle.dbtools.lsp;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.arbori.Program;
import oracle.dbtools.lsp.dictionary.Dictionary;
import oracle.dbtools.lsp.dictionary.Item;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.lsp.dictionary.SymbolContext;
import oracle.dbtools.lsp.features.Diagnostic;
import oracle.dbtools.lsp.features.DocumentSymbol;
import oracle.dbtools.lsp.features.FoldingRange;
import oracle.dbtools.lsp.features.Location;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Yelrae;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.util.Service;

public abstract class BackgroundParser {
	private static Logger logger =
		    Logger.getLogger( BackgroundParser.class.getName() ); 

	/**
	 * Number taken from the static objCnt at construction; it exists only so toString can tell
	 * instances apart.
	 */
	private int objRef;
	private static int objCnt = 0;
	
	public Earley earley;
	
	/**
	 * Grammar symbol that publishDiagnostics checks the whole text against, such as "program" for
	 * Arbori documents or "sql_statements" for SQL.
	 */
	String topSymbol;
	
	public BackgroundParser(String input, Earley earley, String topSymbol, String url, LanguageServer languageServer) {
		this.text = input;
		this.earley = earley;
		this.topSymbol = topSymbol;
		this.docUrl = url;
		this.languageServer = languageServer;
		this.objRef = objCnt++;
	}

	/**
	 * text is the document's current source; the fields below are derived from it by parse, and
	 * null in them means "not derived yet". The background thread treats a null src as the cue to
	 * reparse.
	 */
	public String text = null;
	public List<LexerToken> src = null;
	public List<LexerToken> allSrc = null;
	public Matrix matrix = null;
	public ParseNode root = null;
	private int[] lineMap = null;
	public Program program = null;
	/**
	 * Stays null until a parse has run its Arbori program; parse then leaves at least an empty
	 * array, which is what waitForArboriFinish waits for.
	 */
	public oracle.dbtools.lsp.commands.CodeLens[] codeLens = null;
	public String docUrl;
	public LanguageServer languageServer;
	public void initCodeLens(int len) {
		this.codeLens = new oracle.dbtools.lsp.commands.CodeLens[len];
	}
	public void setCodeLens(int index, oracle.dbtools.lsp.commands.CodeLens value) {
		this.codeLens[index] = value;
	}
	/**
	 * Arrays.sort needs every slot filled with a mutually comparable CodeLens; a null left from
	 * initCodeLens makes it throw.
	 */
	public void sortCodeLens() {
		Arrays.sort(this.codeLens);
	}
	private Registry registry = null;
	public Registry getRegistry() {
		return this.registry;
	}
	public void initRegistry(Registry value) {
		this.registry = value;
	}

	public String getAssociatedConnstr() {
		return getRegistry().getConnString();
	}

	
	/**
	 * Maps a 0-based line to its starting character offset through lineMap. If that offset lands
	 * on a '\r', as after a "\n\r" line ending, it moves one past it. An offset past the end of
	 * text is returned unchanged.
	 */
	public int lineNo2CharPos0(int line) {
		int ret = Service.lineNo2CharPos0(this.lineMap, line);
		try {
			if ( this.text.charAt(ret) == '\r') {
				++ret;
			}
		} catch (IndexOutOfBoundsException e) {
			// ignore
		}
		return ret;
	}
	public int lineNo2CharPos1(int line) {
		return lineNo2CharPos0(line - 1);
	}
	public int charPos2LineNo0(int pos) {
		return Service.charPos2LineNo0(this.lineMap, pos);
	}
	public int charPos2LineNo1(int pos) {
		return Service.charPos2LineNo1(this.lineMap, pos);
	}
	/**
	 * Filled by addFoldingRange while the Arbori program runs, and replaced with an empty set at
	 * the start of every parse.
	 */
	Set<FoldingRange> foldingRanges = new HashSet<>();

	/**
	 * Returns without effect while src is null, which is the case mid-reparse.
	 */
	public void addFoldingRange(ParseNode p) {
		if (this.src == null) {
			return;
		}
		// The node covers tokens from through to-1, so the range runs from the first token's begin
		// to the last token's end.
		int lineBegin = charPos2LineNo1(this.src.get(p.from).begin);
		int lineEnd = charPos2LineNo1(this.src.get(p.to - 1).end);
		if (lineBegin < lineEnd) {
			foldingRanges.add(new FoldingRange(lineBegin - 1, lineEnd - 1));
		}
	}
	public void clearFoldingRanges() {
		foldingRanges = new HashSet<>();
	}
	/**
	 * Clearing src is the signal for the background thread to reparse within about 100 ms. The
	 * text is assigned last, after the derived state is cleared; a parse under way finishes first,
	 * and codeLens is cleared so that waitForArboriFinish waits for the new text's lenses.
	 */
	public synchronized void updateText(String newText) {
		this.src = null;
		this.allSrc = null;
		this.matrix = null;
		this.root = null;
		this.codeLens = null;
		this.text = newText;
	}
	
	
	/**
	 * Thread number taken from the static cnt, used only in the thread's name.
	 */
	int instance;
	protected void lateInit() {
		this.src = null;		
		// The first parse runs on the constructing thread, so the document is usable as soon as
		// the constructor returns. Its errors are printed, not thrown, so construction still
		// succeeds.
		try {
			parse();
		} catch (Throwable e){
			e.printStackTrace();
		}
		try {
			this.instance = cnt++;
			final Thread parsingThread = new Thread("Background Parser#" +instance) {
				public void run() {
					// The loop runs until quit becomes true, checked once per 100 ms pass; the
					// Arbori subclass's isAlive reads this flag.
					quit = false;
					while (!quit) {
						try {
							// An interrupt is swallowed and only shortens that pass.
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						// updateText and parse are both synchronized, so a reparse never sees a
						// half-updated text.
						if (null == src) {
							try {
								parse();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}
			};
			
			parsingThread.start();
		} catch (IllegalThreadStateException e2) {
		}
	}
	public boolean isLexing() {
		return null == this.allSrc;
	}

	public boolean isParsing() {
		return null == this.allSrc || null == this.matrix || null == this.root;
	}
	/**
	 * All three waits poll 20 times at 100 ms, about two seconds in total. They return true at the
	 * first check that passes and false on timeout; even a finished state costs one 100 ms sleep.
	 */
	public boolean waitForLexingFinish() {
		for (int i = 0; i < 20; ++i) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (!isLexing()) return true;
		}
		return false;
	}
	public boolean waitForParsingFinish() {
		for (int i = 0; i < 20; ++i) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (!isParsing()) return true;
		}
		return false;
	}
	public boolean waitForArboriFinish() {
		for (int i = 0; i < 20; ++i) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (null != this.codeLens) return true;
		}
		return false;
	}

	boolean quit = false;
	static int cnt = 0;
	
	/**
	 * With no text, every derived field is cleared and codeLens stays null, so waitForArboriFinish
	 * times out.
	 */
	public synchronized void parse() {
		if (this.text == null) {
			this.lineMap = null;
			this.src = null;
			this.allSrc = null;
			this.matrix = null;
			this.root = null;
			this.codeLens = null;
			return;
		}
		long t1 = System.currentTimeMillis();
		
		this.lineMap = Service.lineMap(this.text);
		// Lexed twice: allSrc with the true flag, and src without it. src is what the recognizer,
		// the tree indexes and all position conversions use.
		this.allSrc = LexerToken.parse(this.text, true);
		this.src = LexerToken.parse(this.text);
		// A fresh Matrix on each parse, filled by the recognizer; the tree is then built from that
		// same matrix.
		this.matrix = new Matrix(this.earley);
		this.earley.parse(this.src, this.matrix);
		this.root = Yelrae.duplexParse(this.earley, this.src, this.matrix);
		// Cleared before eval, because the program refills the set through addFoldingRange.
		this.clearFoldingRanges();
		
		Parsed target = new Parsed(this.text, this.src, this.root);
		// The program is built and compiled only on the first parse; later parses reuse it.
		if (null == this.program) {
			this.program = new Program(this.earley, this) {};
			try {
				String prg = null;
				String filename = semanticActionsFile();
				// Lookup order for the program file. If the codeLensDir property is set, the file
				// name goes under that directory, with a '/' added when missing: "/x" gives
				// "/x/arboriCodeLens.arbori". Otherwise a property named after the file gives a
				// full path. With neither set, the file is read as a resource next to LSP.
				String m = System.getProperty("dbtools.lsp.codeLensDir");
				if (m != null) {
					if (!m.endsWith("/") && !m.endsWith("\\")) {
						m = m + '/';
					}
					filename = m + filename;
				} else {
					m = System.getProperty("dbtools.lsp." + semanticActionsFile());
					if (m != null) {
						filename = m;
					}
				}
				try {
					if (m == null) {
						prg = Service.readFile(LSP.class, filename);
					} else {
						prg = Service.readFile(filename);
					}
				} catch (IOException e2) {
					// A missing file becomes an AssertionError so the catch below logs it. Parsing
					// then goes on to eval instead of failing.
					throw new AssertionError(filename + " not found");
				}
				this.program.compile(prg, null, true);
			} catch (AssertionError e) {
				LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			} catch (Exception e) {
				e.printStackTrace();
				LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			}			
		}
		// eval runs even after a failed compile above.
		this.program.eval(target, this);
		// A non-null codeLens marks the parse as complete for waitForArboriFinish, even when the
		// program produced no lenses.
		if (this.codeLens == null) {
			this.codeLens = new oracle.dbtools.lsp.commands.CodeLens[0];
		}
		System.out.println("***** Background parser parser timing = "+(System.currentTimeMillis()-t1));
	}
	
	/**
	 * Converts a node's token span to 0-based line and column positions. A node with from and to
	 * both 0 gives an empty range at the document's start. A start index past the token list falls
	 * back to offset -1.
	 */
	public Range nodeRange(ParseNode node) {
		if (node.from == 0 && node.to == 0) {
			Position start = new Position(0,0);
			return new Range(start, start);
		}
		
		int pos = -1;
		try {
			pos = this.src.get(node.from).begin;
		} catch (IndexOutOfBoundsException e) {
			pos = -1;
		}
		int line = Service.charPos2LineNo1(this.lineMap, pos);
		int lineStart = Service.lineNo2CharPos1(this.lineMap, line);
		Position start = new Position(line - 1, pos - lineStart);
		Position end = null;
		// With to equal to 0 there is no last token, so the range is empty at the start position.
		if (node.to == 0) {
			end = start;
		} else {
			pos = this.src.get(node.to - 1).end;
			line = Service.charPos2LineNo1(this.lineMap, pos);
			lineStart = Service.lineNo2CharPos1(this.lineMap, line);
			end = new Position(line - 1, pos - lineStart);
		}
		return new Range(start, end);
	}

	/**
	 * pos is a token index into src, not a character offset.
	 */
	public String tokenAt(int pos) {
		return this.src.get(pos).content;
	}
	public abstract String label(ParseNode node);
	public abstract String semanticActionsFile();
	public static BackgroundParser factory(String input, String url, LanguageServer languageServer) throws IOException {
		if (url.indexOf("\"") != 0) {
			url = '"' + url + '"';
		}
		if (url.endsWith(".dict\"")) {
			return new BackgroundDictParser(input, url, languageServer);
		} else if (url.endsWith(".arbori\"")) {
			return new BackgroundArboriParser(input, url, languageServer);
		} else {
			return new BackgroundSqlParser(input, url, languageServer);
		}
	}

	/**
	 * Builds the outline recursively over the whole tree. A node with a label becomes a symbol
	 * with its descendants' symbols nested under it. An unlabeled node adds nothing itself and
	 * passes its descendants' symbols up to its parent.
	 */
	List<DocumentSymbol> filter(ParseNode node) {
		int pos = this.src.get(node.from).begin;
		int line = Service.charPos2LineNo1(this.lineMap, pos);
		int lineStart = Service.lineNo2CharPos1(this.lineMap, line);
		Position start = new Position(line - 1, pos - lineStart);
		// The symbol's range covers only the node's first token.
		Position end = new Position(line - 1, this.src.get(node.from).end - lineStart);
		Range range = new Range(start, end);
		LinkedList<DocumentSymbol> ret = new LinkedList<>();
		String label = label(node);
		if (label != null) {
			DocumentSymbol ds = new DocumentSymbol(label, range, kind(node));
			for (ParseNode child: node.children()) {
				ds.addChildren(filter(child));
			}
			ret.add(ds);
		} else {
			for (ParseNode child: node.children()) {
				ret.addAll(filter(child));
			}
		}
		return ret;
	}
	int kind(ParseNode node) {
		return DocumentSymbol.SymbolKind.Namespace.getValue();
	}

	public void documentBump(OutputStream send) {
		languageServer.getLSP().documentBump(send, docUrl, this);
	}
	/**
	 * Defaults report no runtime failure; the SQL subclass overrides both.
	 */
	public Diagnostic processException() {
		return null;
	}
	public void failedCommand(ParseNode command, Exception e) {
	}

	/**
	 * Combines the syntax error and processException's diagnostic into one of four results. Each
	 * is reported as a 3-character range at its position, and with neither, an empty array clears
	 * the client's diagnostics.
	 */
	public PublishDiagnosticsParams publishDiagnostics() {
		SyntaxError err = SyntaxError.checkSyntax(this.text, new String[] { this.topSymbol }, src, this.earley, this.matrix);
		Diagnostic exception = processException();
		if (err != null) {
			Position start = new Position(err.line,	err.offset);
			Position end = new Position(err.line, err.offset + 3);
			if (exception == null) {
				return new PublishDiagnosticsParams(docUrl, new Diagnostic(new Range(start, end), err.getDetailedMessage()));
			} else {
				return new PublishDiagnosticsParams(docUrl, new Diagnostic[] {new Diagnostic(new Range(start, end), err.getDetailedMessage()), exception});
			}
		} else {
			if (exception != null) {
				return new PublishDiagnosticsParams(docUrl, exception);
			} else {
				return new PublishDiagnosticsParams(docUrl, new Diagnostic[] {});
			}
		}		
	}
	
	/**
	 * Tokens 1, 3 and 5 of connStr are read as user, password and connection, with surrounding
	 * quotes stripped from the last. The result is the JDBC isValid check with a one-second
	 * timeout. A missing token, no open connection or any exception gives false.
	 */
	public boolean isAlive(String connStr) {
		List<LexerToken> src = LexerToken.parse(connStr);
		try {
			String user = src.get(1).content;
			String pwd = src.get(3).content;
			String conn = src.get(5).content.trim();
			conn = conn.startsWith("\"") ? conn.substring(1, conn.length() - 1): conn;
			Connection connection = (Connection) languageServer.getConnection(Dictionary.connAlias(conn, user, pwd));
			if (connection == null) {
				return false;
			}
			return connection.isValid(1);
		} catch (Exception e) {
			return false;
		}
	}

	public Object locate(OutputStream send, SymbolContext symbol) {
		// A declaration of -1 means the symbol is not declared in this document, so it is looked
		// up in the registry's dictionary instead.
		if (symbol.declaration == -1) {
			try {
				Registry catalog = getRegistry();
				Item object = catalog.getObject(symbol);
				if (null == object) {
					return new ResponseError(-32601, Util.sugarcoatText("Object " + symbol.name + " not found"), "");
				}
				return locate(send, object, (Dictionary)catalog);
			} catch (SQLWarning e) {
				return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), e);
			} catch (SQLException e) {
				LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
				return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), e);
			}
		}
		// Otherwise the result spans the declaring token on its own line, in the document the
		// server last saw.
		int offset = this.src.get(symbol.declaration).begin;
		int line = charPos2LineNo1(offset);
		int character = offset - lineNo2CharPos1(line);
		Range range = new Range(new Position(line-1, character), new Position(line-1, character + this.src.get(symbol.declaration).content.length()));
		return new Location(Util.cleanText(languageServer.getLastUrl()), range);
	}
	
	/**
	 * Opens a dictionary object's DDL as a new SQL document. The text is "connect <conn>", a blank
	 * line, then the trimmed definition, with ';' appended unless it already ends in ';' or '/'
	 * (optionally followed by a line break). A missing or blank definition gives null.
	 */
	private Object locate(OutputStream send, Item object, Dictionary catalog) {
		try {
			String definition = catalog.queryObjectDefinition(object);
			if (definition == null || 0 == definition.trim().length()) {
				return null;
			}
			String content = "connect " + Dictionary.dirName2conn(catalog.getConnString()) + "\n\n" + definition.trim();
			if (!content.endsWith(";")
					&& !content.endsWith(";\n")
					&& !content.endsWith(";\n\r")
					&& !content.endsWith(";\r\n")
					&& !content.endsWith("/")
					&& !content.endsWith("/\n")
					&& !content.endsWith("/\n\r")
					&& !content.endsWith("/\r\n")
			) {
				content = content + ";";
			}
			String typeFolder = (object.secondClassCitizen() ? "Other Datatypes/" : "") + object.pluralType();
			String otherUsers = "";
			// Objects owned by a schema other than the catalog's go under "Other Users/<owner>".
			// For example, owner A seen from schema B gives .../Other
			// Users/A/<pluralType>/<name>.sql.
			if (object.owner != null && !object.owner.equals(catalog.getSchema())) {
				otherUsers = "/Other Users/" + object.owner;
			}
			String url = languageServer.dictionaryUri + '/' + catalog.dirName() + otherUsers + '/' + typeFolder + '/' + object.name + ".sql";
			String uri = '"' + url + '"';
			BackgroundParser parser = factory(content, uri, languageServer);
			// The new parser is registered under the quoted URI, the same form factory produces.
			// It is then given the catalog's connection so the opened file can resolve further
			// names.
			languageServer.parsers.put(uri, parser);
			languageServer.getLSP().createFile(send, url, content);
			languageServer.associateConnection(parser, catalog.getConnString());
			Range zero = new Range(new Position(0, 0), new Position(0, 0));
			return new Location(url, zero);
		} catch (Exception e) {
			LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
			return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), object.toString());
		}
	}
	
	/**
	 * All three overloads forward to the registry with this parser as the source document.
	 */
	public void recordSymbol(ParseNode symbol, ParseNode type) {
		getRegistry().recordSymbol(symbol, type, this);
	}
	public void recordSymbol(ParseNode symbol, String[] types) {
		getRegistry().recordSymbol(symbol, types, this);
	}
	public void recordSymbol(ParseNode symbol, String type, int declaration) {
		getRegistry().recordSymbol(symbol, type, declaration, this);
	}
	public void associateUnambiguousConnection() {		
	}
	public abstract Set<String> getOpenConnections();
	public String toString() {
		return this.getClass().getName() + "@" + this.objRef;
	}
}
