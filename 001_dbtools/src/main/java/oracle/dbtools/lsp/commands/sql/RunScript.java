package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.ParseNode;

/**
 * RunScript codelens
 * 
 */
public class RunScript extends CodeLens {
	private int cmdCount = 0;

	/**
	 * constructor
	 * 
	 * @param notUsed: ignored
	 * @param parser:  the parser
	 */
	public RunScript(String notUsed, BackgroundParser parser) {
		// A placeholder node covers no tokens, since the lens applies to the whole script.
		super(new ParseNode(0, 0, -1, null), "Run script", "", parser);
	}

	/**
	 * executeCommand gets invoked by the framework
	 */
	@Override
	public Object executeCommand(OutputStream send) {
		StringBuilder log = new StringBuilder();

		// lastPos is the last token index already executed; lenses starting at or before it are
		// skipped.
		int lastPos = -1; // skip ExecuteSql lenses overlapping one already
							// executed
		for (CodeLens candidate : parser.codeLens) {
			if (candidate instanceof ExecuteSql && lastPos < candidate.node.from) {
				// Each statement runs on its own thread; it is waited for, so the statements run in
				// document order and result holds its outcome. One still running from an earlier
				// click is waited for too, so that it runs again rather than being cancelled.
				((ExecuteSql) candidate).waitForFinish();
				candidate.executeCommand(send);
				((ExecuteSql) candidate).waitForFinish();
				log.append(((ExecuteSql) candidate).result + '\n');
				lastPos = candidate.node.to - 1;
			}
		}
		String fileExt = ".log";
		// The log is written beside the lens's document with its quotes removed and .log appended.
		String uri = parser.docUrl.substring(1, parser.docUrl.length() - 1)
				+ fileExt;
		parser.languageServer.getLSP().createFile(send, uri, log.toString());
		return "OK";
	}

	public void addCommand() {
		++cmdCount;
	}

	/**
	 * This returns true when at least one command was added.
	 */
	public boolean hasCommands() {
		return 0 < cmdCount;
	}

	public int cmdCount() {
		return this.cmdCount;
	}
}
