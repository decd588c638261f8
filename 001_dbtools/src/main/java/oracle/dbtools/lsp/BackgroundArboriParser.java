/*
 * Parses Arbori documents with the Arbori grammar and a Catalog registry; code lenses come from
 * arboriCodeLens.arbori. Here a "connection" refers to another open document, not a database.
 */
package oracle.dbtools.lsp;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.arbori.Program;
import oracle.dbtools.lsp.dictionary.Catalog;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

class BackgroundArboriParser extends BackgroundParser {
	public BackgroundArboriParser(String input, String url, LanguageServer languageServer) throws IOException {
		super(input, Program.getArboriParser(), "program", url, languageServer);
		initRegistry(new Catalog(this));
		lateInit();
	}

	/**
	 * Only nodes containing a statement are labeled, by their first token, so the outline lists
	 * statements.
	 */
	@Override
	public String label(ParseNode node) {
		String label = src.get(node.from).content;
		if (node.contains("statement")) {
			return label;
		}
		return null;
	}

	@Override
	public String semanticActionsFile() {
		return "arboriCodeLens.arbori";
	}

	/**
	 * Collects the distinct non-null connection strings of registries whose connection is itself a
	 * parser.
	 */
	@Override
	public Set<String> getOpenConnections() {
		Set<String> ret = new HashSet<>();
		for (BackgroundParser parser: languageServer.parsers.values()) {
			Registry registry = parser.getRegistry();
			if (registry.getConnection() instanceof BackgroundParser) {
				String candidate = registry.getConnString();
				if (null != candidate && !ret.contains(candidate)) {
					ret.add(candidate);
				}
			}
		}
		return ret;
	}

	/**
	 * Token 1 of connStr is taken as a document name, with quotes stripped. The result is whether
	 * that document's parser has not quit, and any exception during the lookup gives false.
	 */
	@Override
	public boolean isAlive(String connStr) {
		List<LexerToken> src = LexerToken.parse(connStr);
		try {
			String filename = src.get(1).content;
			filename = filename.startsWith("\"") ? filename.substring(1, filename.length() - 1): filename;
			BackgroundParser p = languageServer.getParser(filename);
			return !p.quit;
		} catch (Exception e) {
			return false;
		}
	}
}
