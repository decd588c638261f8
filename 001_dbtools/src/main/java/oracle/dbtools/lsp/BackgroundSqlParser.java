/*
 * Parses SQL and PL/SQL documents with the partial SQL recognizer and a Dictionary registry. It
 * supplies labels and kinds for the outline built by filter. It keeps the most recent failed
 * command so that publishDiagnostics can also report where the database rejected it. Connections
 * are listed only from registries holding a JDBC Connection. associateUnambiguousConnection can
 * also borrow one from the server.
 */
package oracle.dbtools.lsp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import oracle.dbtools.lsp.dictionary.Dictionary;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.lsp.features.Diagnostic;
import oracle.dbtools.lsp.features.DocumentSymbol;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.jdbc.OracleDatabaseException;

class BackgroundSqlParser extends BackgroundParser {
	public BackgroundSqlParser(String input, String url, LanguageServer languageServer) {
		super(input, SqlEarley.partialRecognizer(), "sql_statements", url, languageServer);
		initRegistry(new Dictionary(this));
		lateInit();
	}
	
	/**
	 * SQL statements and SQL*Plus commands are labeled by their first token. Subprogram bodies,
	 * declarations and parameter specs take the source text from their first token's start through
	 * their second token's end, so any whitespace in between is kept as written.
	 */
	@Override
	public String label(ParseNode node) {
		String label = src.get(node.from).content;
		if (node.contains("sql_statement") && !node.contains("sqlplus_command")) {
			return label;
		} else if (node.contains("sqlplus_command")) {
			return label;
		} else if (node.contains("subprg_body")) {
			return this.text.substring(this.src.get(node.from).begin, this.src.get(node.from + 1).end);
		} else if (node.contains("basic_d")) {
			return this.text.substring(this.src.get(node.from).begin, this.src.get(node.from + 1).end);
		} else if (node.contains("prm_spec")) {
			return this.text.substring(this.src.get(node.from).begin, this.src.get(node.from + 1).end);
		}
		return null;
	}
	/**
	 * Checks run in this order, so a node containing both sql_statement and another listed symbol
	 * is a Function. A node with only sqlplus_command falls through to the default kind.
	 */
	@Override
	int kind(ParseNode node) {
		if (node.contains("sql_statement")) {
			return DocumentSymbol.SymbolKind.Function.getValue();
		} else if (node.contains("subprg_body")) {
			return DocumentSymbol.SymbolKind.Module.getValue();
		} else if (node.contains("basic_d")) {
			return DocumentSymbol.SymbolKind.Property.getValue();
		} else if (node.contains("prm_spec")) {
			return DocumentSymbol.SymbolKind.Variable.getValue();
		} else {
			return super.kind(node);
		}
	}
	public String semanticActionsFile() {
		return "sqlSemanticActions.arbori";
	}
	private SQLException exception = null;
	private ParseNode command;
	private String failedText;
	/**
	 * The error offset is the failed command's start plus the position the database reports, when
	 * the cause carries one; otherwise it is the command's start. For example, a command at offset
	 * 120 with error position 7 gives offset 127, which is then split into a 0-based line and
	 * column.
	 */
	public Diagnostic processException() {
		// the failure is shown while the text it ran in stands, the bump's trailing tab aside
		if (this.exception == null || !failedText.replaceFirst("\t\\z", "").equals(text.replaceFirst("\t\\z", ""))) {
			return null;
		} else {
			int commandOffset = src.get(command.from).begin;
			int errorOffset = commandOffset;
			if (this.exception.getCause() instanceof OracleDatabaseException) {
				OracleDatabaseException exc = (OracleDatabaseException)this.exception.getCause();
				errorOffset += exc.getErrorPosition();
			}
			int line = charPos2LineNo0(errorOffset);
			int offset = errorOffset - lineNo2CharPos0(line);
			Position start = new Position(line, offset);
			Position end = new Position(line, offset + 3);
			Range range = new Range(start, end);
			return new Diagnostic(range, this.exception.getMessage());
		}
	}
	public void failedCommand(ParseNode c, Exception e) {
		command = c;
		failedText = text;
		// This cast throws ClassCastException for a non-SQL exception. Only the most recent
		// failure is kept, and only for the text it ran in.
		this.exception = (SQLException) e;
	}

	/**
	 * Collects the distinct non-null connection strings of every open document whose registry
	 * holds a JDBC Connection.
	 */
	@Override
	public Set<String> getOpenConnections() {
		Set<String> ret = new HashSet<>();
		for (BackgroundParser parser: this.languageServer.parsers.values()) {
			Registry registry = parser.getRegistry();
			if (registry.getConnection() instanceof Connection) {
				String candidate = registry.getConnString();
				if (null != candidate && !ret.contains(candidate)) {
					ret.add(candidate);
				}
			}
		}
		return ret;
	}

	/**
	 * Copies the connection of the registry the server reports as the unambiguous one; when there
	 * is none, the registry is left as it is.
	 */
	@Override
	public void associateUnambiguousConnection() {		
		Registry reg = languageServer.getUnambiguousConnectedRegistry();
		if (reg != null) {
			getRegistry().copyConnection(reg);
		}
	}
}
