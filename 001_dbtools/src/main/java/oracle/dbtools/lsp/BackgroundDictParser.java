package oracle.dbtools.lsp;

import java.util.HashSet;
import java.util.Set;

import oracle.dbtools.lsp.dictionary.Dictionary;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.ParseNode;

/**
 * Parser for dictionary browser files: headings of object types with the objects listed under
 * them, backed by a database Dictionary registry.
 */
class BackgroundDictParser extends BackgroundParser {
	private static Earley dictParser;

	static synchronized Earley dictParser() {
		if (dictParser == null) {
			dictParser = Earley.fromResource(LSP.class, "dictionary.grammar");
		}
		return dictParser;
	}

	public BackgroundDictParser(String input, String url, LanguageServer languageServer) {
		super(input, dictParser(), "dictionary", url, languageServer);
		initRegistry(new Dictionary(this));
		lateInit();
	}

	@Override
	public String label(ParseNode node) {
		// Headings are labelled with their words up to the colon, entries with their name.
		if (node.contains("section") || node.contains("od_section")) {
			int to = node.from + 1;
			while (!":".equals(src.get(to).content)) {
				to++;
			}
			return this.text.substring(src.get(node.from + 1).begin, src.get(to - 1).end);
		} else if (node.contains("item") || node.contains("user_node")) {
			return src.get(node.from + 1).content;
		}
		return null;
	}

	@Override
	public String semanticActionsFile() {
		return "dictCodeLens.arbori";
	}

	@Override
	public Set<String> getOpenConnections() {
		Set<String> ret = new HashSet<>();
		String candidate = getRegistry().getConnString();
		if (null != candidate) {
			ret.add(candidate);
		}
		return ret;
	}
}
