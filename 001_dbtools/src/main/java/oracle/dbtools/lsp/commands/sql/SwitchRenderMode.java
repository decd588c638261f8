package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;
import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.GridRenderer;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

/**
 * SwitchRenderMode codelens
 * 
 */
public class SwitchRenderMode extends CodeLens {

	public SwitchRenderMode(ParseNode node, BackgroundParser parser) {
		super(node, "Switch Grid rendering mode", parser);
	}

	/**
	 * executeCommand gets invoked by the framework
	 */
	@Override
	public Object executeCommand(OutputStream send) {
		// reconstruct the statement text from the node's tokens;
		// the last token names the rendering mode
		String command = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end);
		List<LexerToken> src = LexerToken.parse(command);
		// The last token names the mode, e.g. "set grid on" uses on.
		String mode = src.get(src.size() - 1).content;
		LanguageServer server = parser.languageServer;
		// The renderer is shared by the whole server, so later queries from every document use it.
		server.setRenderer(GridRenderer.factory(mode));
		return "OK";
	}
}
