/*
 * Offers completions for the word under the cursor from two sources. One is the keyword terminals
 * of the SQL grammar; the other, when a connection is open, is table names of its schema from JDBC
 * metadata. Both match the word case-insensitively and are returned in lower case when the word
 * was typed that way.
 */
package oracle.dbtools.raptor.console.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;

import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Completes keywords of the SQL grammar and the table names of the current connection
 */
public class SqlclCompleter implements Completer {
  private final ScriptRunnerContext context;

  public SqlclCompleter(ScriptRunnerContext context) {
    this.context = context;
  }

  @Override
  public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {
    String word = line.word().toUpperCase();
    // candidates follow the case of the word typed
    boolean lower = line.word().equals(line.word().toLowerCase());
    for (String symbol : SqlEarley.partialRecognizer().allSymbols) {
      // Terminals are stored quoted, as 'SELECT'. The length and letter checks skip punctuation
      // and one-letter terminals, so "sel" matches 'SELECT' and yields "select".
      if (symbol.length() > 3 && symbol.startsWith("'" + word) && Character.isLetter(symbol.charAt(1))) {
        String keyword = symbol.substring(1, symbol.length() - 1);
        candidates.add(new Candidate(lower ? keyword.toLowerCase() : keyword));
      }
    }
    Connection conn = context.getCurrentConnection();
    if (conn != null && !word.isEmpty()) {
      // Underscores are escaped so they match only themselves in the pattern, and the trailing %
      // lets names run past the typed prefix.
      try (ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), word.replace("_", "\\_") + "%", null)) {
        while (rs.next()) {
          String table = rs.getString("TABLE_NAME");
          candidates.add(new Candidate(lower ? table.toLowerCase() : table));
        }
      } catch (SQLException e) {
        // no table names then
      }
    }
  }
}
