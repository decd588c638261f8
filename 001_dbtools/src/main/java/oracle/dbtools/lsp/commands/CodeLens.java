package oracle.dbtools.lsp.commands;

import java.io.OutputStream;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.lsp.features.Command;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.Util;

/**
 * A command shown above a node of a document. The client runs it with workspace/executeCommand,
 * whose arguments are the document URI and the lens index in the parser's codeLens.
 */
public abstract class CodeLens implements Jsonable, Comparable<CodeLens> {
	public static final String COMMAND = "dbtools.codeLens";

	public ParseNode node;
	public BackgroundParser parser;
	public Command command;

	public CodeLens(ParseNode node, String title, BackgroundParser parser) {
		this(node, title, "", parser);
	}

	public CodeLens(ParseNode node, String title, String notUsed, BackgroundParser parser) {
		this.node = node;
		this.parser = parser;
		this.command = new Command(title, COMMAND);
	}

	/**
	 * executeCommand gets invoked by the framework; returns "OK" or a ResponseError
	 */
	public abstract Object executeCommand(OutputStream send);

	/** whether a statement it started is still running */
	public boolean isRunning() {
		return false;
	}

	public int index() {
		for (int i = 0; i < parser.codeLens.length; i++) {
			if (parser.codeLens[i] == this) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toJson() {
		Command withArguments = new Command(command.title, command.command, Util.cleanText(parser.docUrl), String.valueOf(index()));
		return "{\"range\":" + parser.nodeRange(node).toJson() + ",\"command\":" + withArguments.toJson() + "}";
	}

	@Override
	public int compareTo(CodeLens that) {
		return this.node.from - that.node.from;
	}
}
