/* Stand-in for the maker's parser library: one lexical token, offsets into the text ([begin, end)). */
package oracle.dbtools.parser;

import java.util.List;

public class LexerToken {
    public String content;
    public int begin;
    public int end;
    public Token type;
    /** first token on its line; the parser resynchronizes there after an error */
    boolean lineStart;

    public LexerToken(String content, int begin, int end, Token type) {
        this.content = content;
        this.begin = begin;
        this.end = end;
        this.type = type;
    }

    /** tokens without white space and comments */
    public static List<LexerToken> parse(String text) {
        return Lexer.parse(text, false);
    }

    /** all tokens, white space and comments included, when keepAll */
    public static List<LexerToken> parse(String text, boolean keepAll) {
        return Lexer.parse(text, keepAll);
    }

    public String toString() {
        return "[" + begin + "," + end + ") " + content + " <" + type + ">";
    }
}
