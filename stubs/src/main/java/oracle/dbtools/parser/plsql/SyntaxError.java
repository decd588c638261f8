/* Stand-in for the maker's parser library: where a text stops parsing, and what was expected there. */
package oracle.dbtools.parser.plsql;

import java.util.List;
import java.util.Set;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.util.Service;

public class SyntaxError {
    /** 0-based line and column of the error */
    public int line;
    public int offset;
    private final String message;

    SyntaxError(int line, int offset, String message) {
        this.line = line;
        this.offset = offset;
        this.message = message;
    }

    public String getDetailedMessage() {
        return message;
    }

    public String getMessage() {
        return message;
    }

    /** null when the text parses as one of tops */
    public static SyntaxError checkSyntax(String text, String[] tops, List<LexerToken> src, Earley earley, Matrix matrix) {
        if (src == null)
            src = LexerToken.parse(text);
        // an empty or blank text holds no statement to be wrong
        if (src.isEmpty())
            return null;
        if (matrix == null) {
            matrix = new Matrix(earley);
            earley.parse(src, matrix);
        }
        if (matrix.failedAt < 0)
            return null;
        int k = matrix.failedAt;
        int pos = k < src.size() ? src.get(k).begin : text.length();
        int[] lineMap = Service.lineMap(text);
        int line = Service.charPos2LineNo0(lineMap, pos);
        int column = pos - Service.lineNo2CharPos0(lineMap, line);
        Set<String> expected = matrix.expected(k);
        String found = k < src.size() ? "\"" + src.get(k).content + "\"" : "end of text";
        String message = "Syntax error at line " + (line + 1) + ", column " + (column + 1) + ": unexpected " + found
                + (expected.isEmpty() ? "" : ", expected " + String.join(" ", expected));
        return new SyntaxError(line, column, message);
    }
}
