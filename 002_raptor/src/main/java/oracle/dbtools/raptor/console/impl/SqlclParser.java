package oracle.dbtools.raptor.console.impl;

import org.jline.reader.Buffer;
import org.jline.reader.EOFError;
import org.jline.reader.ParsedLine;
import org.jline.reader.impl.DefaultParser;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;

/**
 * Splits the line into words, and asks for another line while a SQL or PL/SQL statement is not
 * finished (no terminator yet, and no blank line ending it)
 */
public class SqlclParser extends DefaultParser {
  private Buffer jLineBuffer;
  private SqlclWidgets widgets;

  public SqlclParser jLineBuffer(Buffer buffer) {
    this.jLineBuffer = buffer;
    return this;
  }

  public SqlclParser widgets(SqlclWidgets widgets) {
    this.widgets = widgets;
    return this;
  }

  @Override
  public ParsedLine parse(String line, int cursor, ParseContext context) {
    // Only on accept. A line ending in a new line, or a new line and a space, is a blank line
    // ending the statement, so it is taken as it is.
    if (context == ParseContext.ACCEPT_LINE && !line.endsWith("\n") && !line.endsWith("\n ")) {
      ISQLCommand last = ParseUtil.parseLast(line);
      if (last != null && (last.getStmtType() == StmtType.G_C_SQL || last.getStmtType() == StmtType.G_C_PLSQL)
          && (last.getStatementTerminator() == null || last.getStatementTerminator().isEmpty())) {
        // EOFError makes the reader ask for another line rather than accept this one.
        throw new EOFError(-1, -1, "Statement not finished", "statement");
      }
    }
    return super.parse(line, cursor, context);
  }
}
