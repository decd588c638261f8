/*
 * Stand-in for the maker's parser library: builds the parse tree from a filled chart. When the
 * text does not parse as a whole, the root holds the statements that do.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Yelrae {
    public static ParseNode duplexParse(Earley earley, List<LexerToken> src, Matrix matrix) {
        Yelrae builder = new Yelrae(earley, matrix);
        int n = src.size(), top = matrix.startSymbol;
        if (0 < n && matrix.completed(0, n, top))
            return builder.build(0, n, null);
        ParseNode root = builder.node(0, n, new int[] { top }, null);
        for (int i = 0; i < n;) {
            int j = n;
            while (i < j && !matrix.completed(i, j, top))
                j--;
            if (i < j) {
                root.children.add(builder.build(i, j, root));
                i = j;
            } else
                i++;
        }
        return root;
    }

    final Earley earley;
    final Matrix matrix;

    Yelrae(Earley earley, Matrix matrix) {
        this.earley = earley;
        this.matrix = matrix;
    }

    ParseNode node(int from, int to, int[] symbols, ParseNode parent) {
        ParseNode ret = new ParseNode(from, to, -1, parent);
        ret.symbols = symbols;
        ret.earley = earley;
        return ret;
    }

    ParseNode build(int from, int to, ParseNode parent) {
        List<Integer> found = matrix.spans.getOrDefault(Matrix.span(from, to), List.of());
        Integer[] syms = found.toArray(new Integer[0]);
        Arrays.sort(syms, Comparator.comparingInt(s -> earley.specificity[s]));
        List<Integer> all = new ArrayList<>(Arrays.asList(syms));
        List<int[]> parts = null;
        for (int s : syms) {
            for (int r : earley.rulesOf[s]) {
                List<int[]> candidate = match(earley.ruleRhs[r], 0, from, to, new HashSet<>());
                if (candidate == null)
                    continue;
                int nonEmpty = 0;
                for (int[] p : candidate)
                    if (p[0] < p[1])
                        nonEmpty++;
                if (from + 1 == to) {
                    for (int[] p : candidate)
                        if (p[0] < p[1] && !earley.nonTerminals.get(p[2]) && !all.contains(p[2]))
                            all.add(0, p[2]);
                } else if (1 < nonEmpty && parts == null)
                    parts = candidate;
            }
        }
        ParseNode ret = node(from, to, all.stream().mapToInt(Integer::intValue).toArray(), parent);
        if (parts != null)
            for (int[] p : parts)
                if (p[0] < p[1]) {
                    ParseNode child = build(p[0], p[1], ret);
                    if (!child.contains(p[2])) {
                        int[] symbols = new int[child.symbols.length + 1];
                        symbols[0] = p[2];
                        System.arraycopy(child.symbols, 0, symbols, 1, child.symbols.length);
                        child.symbols = symbols;
                    }
                    ret.children.add(child);
                }
        return ret;
    }

    /** splits [from, to) among rhs[k..]; each part is {from, to, symbol} */
    private List<int[]> match(int[] rhs, int k, int from, int to, Set<Long> failed) {
        if (k == rhs.length)
            return from == to ? new ArrayList<>() : null;
        long key = (long) k << 32 | from;
        if (failed.contains(key))
            return null;
        int s = rhs[k];
        for (int end = to; from <= end; end--) {
            boolean derives = earley.nonTerminals.get(s) ? matrix.completed(from, end, s)
                    : end == from + 1 && earley.matches(s, matrix.src.get(from));
            if (!derives)
                continue;
            List<int[]> rest = match(rhs, k + 1, end, to, failed);
            if (rest != null) {
                rest.add(0, new int[] { from, end, s });
                return rest;
            }
        }
        failed.add(key);
        return null;
    }
}
