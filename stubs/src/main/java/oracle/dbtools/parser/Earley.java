/*
 * Stand-in for the maker's parser library: a general Earley recognizer over lexer tokens. The
 * grammar is plain BNF text: "lhs: symbol 'KEYWORD' ... | ... ;", "--" comments, an empty
 * alternative for nullable symbols, and "%reserved WORD ..." for words that are no identifier.
 * Terminals are quoted keywords or punctuation, and the token classes identifier, digits,
 * string_literal, dq_string and punctuation (any operation token but a brace).
 */
package oracle.dbtools.parser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.util.Service;

public class Earley {
    public String[] allSymbols;
    public Map<String, Integer> symbolIndexes = new HashMap<>();
    int[] ruleLhs;
    int[][] ruleRhs;
    List<Integer>[] rulesOf;
    BitSet nonTerminals = new BitSet();
    BitSet nullable = new BitSet();
    Set<String> reserved = new HashSet<>();
    /** the first rule's left side */
    public String top;

    @SuppressWarnings("unchecked")
    public Earley(String grammar) {
        List<String> names = new ArrayList<>();
        List<Integer> lhs = new ArrayList<>();
        List<int[]> rhs = new ArrayList<>();
        List<LexerToken> src = LexerToken.parse(grammar.replaceAll("(?m)^%reserved(.*)$", ""));
        for (String line : grammar.split("\n"))
            if (line.startsWith("%reserved"))
                for (String w : line.substring(9).trim().split("\\s+"))
                    reserved.add(w.toUpperCase());
        int i = 0;
        while (i < src.size()) {
            int left = symbol(src.get(i++).content, names);
            nonTerminals.set(left);
            if (top == null)
                top = names.get(left);
            i++; // ':'
            List<Integer> alt = new ArrayList<>();
            for (;; i++) {
                LexerToken t = src.get(i);
                if (t.type == Token.OPERATION && ("|".equals(t.content) || ";".equals(t.content))) {
                    lhs.add(left);
                    rhs.add(alt.stream().mapToInt(Integer::intValue).toArray());
                    alt = new ArrayList<>();
                    if (";".equals(t.content)) {
                        i++;
                        break;
                    }
                } else
                    alt.add(symbol(t.type == Token.QUOTED_STRING ? t.content.toUpperCase() : t.content, names));
            }
        }
        allSymbols = names.toArray(new String[0]);
        ruleLhs = lhs.stream().mapToInt(Integer::intValue).toArray();
        ruleRhs = rhs.toArray(new int[0][]);
        rulesOf = new List[allSymbols.length];
        for (int s = 0; s < allSymbols.length; s++)
            rulesOf[s] = new ArrayList<>();
        for (int r = 0; r < ruleLhs.length; r++)
            rulesOf[ruleLhs[r]].add(r);
        for (boolean changed = true; changed;) {
            changed = false;
            for (int r = 0; r < ruleLhs.length; r++)
                if (!nullable.get(ruleLhs[r]) && allNullable(ruleRhs[r], 0, ruleRhs[r].length)) {
                    nullable.set(ruleLhs[r]);
                    changed = true;
                }
        }
    }

    /** the grammar in a resource beside the class */
    public static Earley fromResource(Class<?> c, String name) {
        try {
            return new Earley(Service.readFile(c, name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int symbol(String name, List<String> names) {
        Integer ret = symbolIndexes.get(name);
        if (ret == null) {
            ret = names.size();
            names.add(name);
            symbolIndexes.put(name, ret);
        }
        return ret;
    }

    boolean allNullable(int[] rhs, int from, int to) {
        for (int k = from; k < to; k++)
            if (!nullable.get(rhs[k]))
                return false;
        return true;
    }

    /** does terminal symbol t match the token */
    boolean matches(int t, LexerToken token) {
        String name = allSymbols[t];
        switch (name) {
        case "identifier":
            return token.type == Token.IDENTIFIER && !reserved.contains(token.content.toUpperCase())
                    || token.type == Token.DQUOTED_STRING;
        case "digits":
            return token.type == Token.DIGITS;
        case "string_literal":
            return token.type == Token.QUOTED_STRING;
        case "dq_string":
            return token.type == Token.DQUOTED_STRING;
        case "punctuation":
            return token.type == Token.OPERATION && !"{".equals(token.content) && !"}".equals(token.content);
        default:
            return (token.type == Token.IDENTIFIER || token.type == Token.OPERATION)
                    && name.length() == token.content.length() + 2 && name.regionMatches(true, 1, token.content, 0, token.content.length());
        }
    }

    public void parse(List<LexerToken> src, Matrix matrix) {
        parse(src, matrix, top);
    }

    /**
     * Fills the chart; where no item can read a token, the place is recorded as the syntax error
     * and recognition starts again at the next statement (after ';' or '/', or at a line start).
     */
    void parse(List<LexerToken> src, Matrix m, String start) {
        int n = src.size();
        int startSymbol = symbolIndexes.get(start);
        m.init(src, n, startSymbol);
        m.seed(0);
        for (int k = 0; k <= n; k++) {
            m.close(k);
            if (k == n)
                break;
            m.scan(k);
            if (m.columns[k + 1].isEmpty()) {
                if (m.failedAt < 0)
                    m.failedAt = k;
                int p = k + 1;
                while (p < n && !src.get(p).lineStart && !";".equals(src.get(p - 1).content) && !"/".equals(src.get(p - 1).content))
                    p++;
                if (p >= n)
                    break;
                m.seed(p);
                k = p - 1;
            }
        }
        if (m.failedAt < 0 && !m.completed(0, n, startSymbol))
            m.failedAt = n;
    }
}
