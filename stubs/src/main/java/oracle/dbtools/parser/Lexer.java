/* Stand-in for the maker's parser library: a lexer for SQL, Arbori, dictionary files and JSON. */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

public class Lexer {
    private static final String[] OPERATORS = { ":=", "||", "<=", ">=", "<>", "!=", "=>", "..", "**", "->" };

    public static List<LexerToken> parse(String text, boolean keepAll, int notUsed) {
        return parse(text, keepAll);
    }

    public static List<LexerToken> parse(String text, boolean keepAll) {
        List<LexerToken> ret = new ArrayList<>();
        int n = text.length();
        boolean newLine = true;
        LexerToken prior = null;
        for (int i = 0; i < n;) {
            char c = text.charAt(i);
            int j = i + 1;
            Token type;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(text.charAt(j)))
                    j++;
                type = Token.WS;
            } else if (text.startsWith("--", i)) {
                while (j < n && text.charAt(j) != '\n' && text.charAt(j) != '\r')
                    j++;
                type = Token.LINE_COMMENT;
            } else if (text.startsWith("/*", i)) {
                int close = text.indexOf("*/", i + 2);
                j = close < 0 ? n : close + 2;
                type = Token.COMMENT;
            } else if (c == '\'') {
                while (j < n && (text.charAt(j) != '\'' || text.startsWith("''", j)))
                    j += text.startsWith("''", j) ? 2 : 1;
                j = Math.min(j + 1, n);
                type = Token.QUOTED_STRING;
            } else if (c == '"') {
                while (j < n && text.charAt(j) != '"')
                    j += text.charAt(j) == '\\' ? 2 : 1;
                j = Math.min(j + 1, n);
                type = Token.DQUOTED_STRING;
            } else if (isNumberStart(text, i, prior)) {
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.' && !text.startsWith("..", j)))
                    j++;
                if (j < n && (text.charAt(j) == 'e' || text.charAt(j) == 'E')) {
                    int k = j + 1;
                    if (k < n && (text.charAt(k) == '+' || text.charAt(k) == '-'))
                        k++;
                    if (k < n && Character.isDigit(text.charAt(k))) {
                        j = k;
                        while (j < n && Character.isDigit(text.charAt(j)))
                            j++;
                    }
                }
                type = Token.DIGITS;
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '#') {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_$#".indexOf(text.charAt(j)) >= 0))
                    j++;
                type = Token.IDENTIFIER;
            } else {
                for (String op : OPERATORS)
                    if (text.startsWith(op, i))
                        j = i + op.length();
                type = Token.OPERATION;
            }
            LexerToken t = new LexerToken(text.substring(i, j), i, j, type);
            if (type == Token.WS) {
                if (t.content.indexOf('\n') >= 0 || t.content.indexOf('\r') >= 0)
                    newLine = true;
            } else if (type != Token.LINE_COMMENT && type != Token.COMMENT) {
                t.lineStart = newLine;
                newLine = false;
                prior = t;
            }
            if (keepAll || type != Token.WS && type != Token.LINE_COMMENT && type != Token.COMMENT)
                ret.add(t);
            i = j;
        }
        return ret;
    }

    /** a digit, a decimal point before a digit, or a sign before a number where no operand precedes it */
    private static boolean isNumberStart(String text, int i, LexerToken prior) {
        char c = text.charAt(i);
        if (Character.isDigit(c))
            return true;
        boolean nextDigit = i + 1 < text.length() && (Character.isDigit(text.charAt(i + 1))
                || text.charAt(i + 1) == '.' && i + 2 < text.length() && Character.isDigit(text.charAt(i + 2)));
        if (c == '.')
            return i + 1 < text.length() && Character.isDigit(text.charAt(i + 1));
        if (c == '-' || c == '+')
            return nextDigit && (prior == null || prior.type == Token.OPERATION && !")".equals(prior.content) && !"]".equals(prior.content));
        return false;
    }
}
