/*
 * Stand-in for the maker's parser library: builds the parse tree from a filled chart. When the
 * text does not parse as a whole, the root holds the statements that do.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Yelrae {
    public static ParseNode duplexParse(Earley earley, List<LexerToken> src, Matrix matrix) {
        Yelrae builder = new Yelrae(earley, matrix);
        int n = src.size(), top = matrix.startSymbol;
        if (0 < n && matrix.completed(0, n, top))
            return builder.build(0, n, top, null);
        ParseNode root = builder.node(0, n, new int[] { top }, null);
        for (int i = 0; i < n;) {
            int j = n;
            while (i < j && !matrix.completed(i, j, top))
                j--;
            if (i < j) {
                ParseNode part = builder.build(i, j, top, root);
                for (ParseNode child : part.symbols[0] == top ? part.children : List.of(part)) {
                    child.parent = root;
                    root.children.add(child);
                }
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

    /**
     * The node for symbol over [from, to): the chain of symbols deriving the span through unit
     * rules, deepest first, with the children of the rule at its bottom.
     */
    ParseNode build(int from, int to, int symbol, ParseNode parent) {
        List<Integer> chain = new ArrayList<>();
        List<int[]> parts = chain(symbol, from, to, chain, new HashSet<>());
        ParseNode ret = node(from, to, chain.stream().mapToInt(Integer::intValue).toArray(), parent);
        if (parts != null)
            for (int[] p : parts)
                if (p[0] < p[1] && earley.nonTerminals.get(p[2])) {
                    ParseNode child = build(p[0], p[1], p[2], ret);
                    // a list's own recursion is flattened: its elements become children here
                    if (p[2] == chain.get(0) && child.symbols[0] == p[2])
                        for (ParseNode grandChild : child.children) {
                            grandChild.parent = ret;
                            ret.children.add(grandChild);
                        }
                    else
                        ret.children.add(child);
                } else if (p[0] < p[1])
                    ret.children.add(node(p[0], p[1], new int[] { p[2] }, ret));
        return ret;
    }

    /** fills chain bottom up and gives the bottom rule's parts; unit rules are followed first */
    private List<int[]> chain(int symbol, int from, int to, List<Integer> chain, Set<Integer> visited) {
        if (!earley.nonTerminals.get(symbol) || !visited.add(symbol))
            return null;
        List<int[]> own = null;
        for (int r : earley.rulesOf[symbol]) {
            List<int[]> parts = match(earley.ruleRhs[r], 0, from, to, new HashSet<>());
            if (parts == null)
                continue;
            int[] single = null;
            int nonEmpty = 0;
            for (int[] p : parts)
                if (p[0] < p[1]) {
                    nonEmpty++;
                    single = p;
                }
            if (nonEmpty == 1 && earley.nonTerminals.get(single[2])) {
                List<int[]> below = chain(single[2], from, to, chain, visited);
                if (below != null) {
                    chain.add(symbol);
                    return below;
                }
            } else if (own == null)
                own = parts;
        }
        if (own == null)
            return null;
        if (from + 1 == to)
            for (int[] p : own)
                if (p[0] < p[1])
                    chain.add(p[2]);
        chain.add(symbol);
        return from + 1 == to ? List.of() : own;
    }

    /** splits [from, to) among rhs[k..]; each part is {from, to, symbol} */
    private List<int[]> match(int[] rhs, int k, int from, int to, Set<Long> failed) {
        if (k == rhs.length)
            return from == to ? new ArrayList<>() : null;
        long key = (long) k << 32 | from;
        if (failed.contains(key))
            return null;
        int s = rhs[k];
        for (int end = from; end <= to; end++) {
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
