package oracle.dbtools.raptor.console.impl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;
import oracle.dbtools.raptor.newscriptrunner.FallbackParserProvider;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;

/**
 * Util class for the completer
 *
 */
public class ParseUtil {

  /**
   * Tokenizes a string
   *
   * @param s The string to tokenize
   * @return The tokens
   */
  public static List<LexerToken> tokenize(String s) {
    // check for quotes so parsing is simpler
    List<LexerToken> tokens;
    // Input starting with "script" goes straight to the lexer with the extra argument 0 and skips
    // the quote balancing below.
    if (s.trim().startsWith("script")) {
      tokens = Lexer.parse(s, true, 0);
    } else {
      int singleQs = 0;
      int doubleQs = 0;
      int ln = s.length();
      for (int c = 0; c < ln; c++) {
        int chr = s.charAt(c);
        switch (chr) {
        case '\'':
          singleQs++;
          break;
        case '"':
          doubleQs++;
          break;
        default:
          // nothing to do
        }
      }
      // An odd quote count means an open literal; closing it lets the lexer produce one token for
      // it. Single quotes are checked first, so only one kind is closed.
      if (singleQs % 2 != 0) {
        s += "'";
      } else if (doubleQs % 2 != 0) {
        s += "\"";
      }
      tokens = Lexer.parse(s, true);
      // Removes the added quote again and marks the last token INCOMPLETE so callers see the
      // literal as unfinished.
      if (singleQs % 2 != 0 || doubleQs % 2 != 0) {
        LexerToken lt = tokens.get(tokens.size() - 1);
        lt.end--;
        lt.content = lt.content.substring(0, lt.content.length() - 1);
        lt.type = Token.INCOMPLETE;
      }
    }
    return tokens;
  }

  /**
   * Parses the commands of the given buffer
   *
   * @param s The string to parse
   * @return The commands of the buffer
   */
  public static List<ISQLCommand> parse(String s) {
    List<ISQLCommand> commands = new ArrayList<>();
    // Every command in the text is returned in order; empty text gives an empty list.
    FallbackParserProvider parser = new FallbackParserProvider(null, new StringReader(s));
    while (parser.hasNext()) {
      commands.add(parser.next());
    }
    return commands;
  }

  /**
   * Parses the last command of the given buffer
   *
   * @param s The string to parse
   * @return The last command of the buffer
   */
  public static ISQLCommand parseLast(String s) {
    // Returns null when the text holds no command.
    ISQLCommand lastCommand = null;
    FallbackParserProvider parser = new FallbackParserProvider(null, new StringReader(s));
    while (parser.hasNext()) {
      lastCommand = parser.next();
    }
    return lastCommand;
  }

}
