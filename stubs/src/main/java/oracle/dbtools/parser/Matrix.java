/* Stand-in for the maker's parser library: the Earley chart, with the completed spans of each symbol. */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Matrix {
    final Earley earley;
    List<LexerToken> src;
    List<Long>[] columns;
    Set<Long>[] seen;
    Map<Integer, List<Long>>[] waiting;
    Set<Long> completed = new HashSet<>();
    int startSymbol;
    /** token index where recognition first failed, -1 when the text parses */
    public int failedAt = -1;

    public Matrix(Earley earley) {
        this.earley = earley;
    }

    @SuppressWarnings("unchecked")
    void init(List<LexerToken> src, int n, int startSymbol) {
        this.src = src;
        this.startSymbol = startSymbol;
        columns = new List[n + 1];
        seen = new Set[n + 1];
        waiting = new Map[n + 1];
        for (int k = 0; k <= n; k++) {
            columns[k] = new ArrayList<>();
            seen[k] = new HashSet<>();
            waiting[k] = new HashMap<>();
        }
    }

    static long item(int rule, int dot, int origin) {
        return ((long) rule << 40) | ((long) dot << 32) | origin;
    }

    static long span(int from, int to) {
        return ((long) from << 32) | to;
    }

    boolean completed(int from, int to, int symbol) {
        return from == to ? earley.nullable.get(symbol) : completed.contains(span(from, to) * 4096 + symbol);
    }

    void seed(int k) {
        for (int r : earley.rulesOf[startSymbol])
            add(k, item(r, 0, k));
    }

    private void add(int k, long it) {
        if (!seen[k].add(it))
            return;
        columns[k].add(it);
        int rule = (int) (it >>> 40), dot = (int) (it >>> 32) & 0xff;
        int[] rhs = earley.ruleRhs[rule];
        if (dot < rhs.length && earley.nonTerminals.get(rhs[dot]))
            waiting[k].computeIfAbsent(rhs[dot], s -> new ArrayList<>()).add(it);
    }

    /** predictions and completions of column k */
    void close(int k) {
        List<Long> col = columns[k];
        for (int idx = 0; idx < col.size(); idx++) {
            long it = col.get(idx);
            int rule = (int) (it >>> 40), dot = (int) (it >>> 32) & 0xff, origin = (int) it;
            int[] rhs = earley.ruleRhs[rule];
            if (dot == rhs.length) {
                int lhs = earley.ruleLhs[rule];
                if (origin < k)
                    completed.add(span(origin, k) * 4096 + lhs);
                List<Long> parents = waiting[origin].get(lhs);
                if (parents != null)
                    for (int p = 0; p < parents.size(); p++) {
                        long pi = parents.get(p);
                        add(k, pi + (1L << 32));
                    }
            } else if (earley.nonTerminals.get(rhs[dot])) {
                for (int r : earley.rulesOf[rhs[dot]])
                    add(k, item(r, 0, k));
                if (earley.nullable.get(rhs[dot]))
                    add(k, it + (1L << 32));
            }
        }
    }

    void scan(int k) {
        LexerToken token = src.get(k);
        for (long it : columns[k]) {
            int rule = (int) (it >>> 40), dot = (int) (it >>> 32) & 0xff;
            int[] rhs = earley.ruleRhs[rule];
            if (dot < rhs.length && !earley.nonTerminals.get(rhs[dot]) && earley.matches(rhs[dot], token))
                add(k + 1, it + (1L << 32));
        }
    }

    /** the terminals that column k expects */
    public Set<String> expected(int k) {
        Set<String> ret = new java.util.TreeSet<>();
        if (columns == null || k >= columns.length)
            return ret;
        for (long it : columns[k]) {
            int rule = (int) (it >>> 40), dot = (int) (it >>> 32) & 0xff;
            int[] rhs = earley.ruleRhs[rule];
            if (dot < rhs.length && !earley.nonTerminals.get(rhs[dot]))
                ret.add(earley.allSymbols[rhs[dot]]);
        }
        return ret;
    }
}
