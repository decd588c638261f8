/*
 * Stand-in for the maker's parser library: a parse tree node over tokens [from, to), carrying every
 * grammar symbol that derives its span, the most specific first.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

public class ParseNode {
    public int from;
    public int to;
    int[] symbols;
    ParseNode parent;
    List<ParseNode> children = new ArrayList<>();
    Earley earley;

    public ParseNode(int from, int to, int symbol, ParseNode parent) {
        this.from = from;
        this.to = to;
        this.symbols = symbol < 0 ? new int[0] : new int[] { symbol };
        this.parent = parent;
    }

    public List<ParseNode> children() {
        return children;
    }

    public ParseNode parent() {
        return parent;
    }

    public boolean contains(String symbol) {
        Integer code = earley == null ? null : earley.symbolIndexes.get(symbol);
        return code != null && contains(code);
    }

    public boolean contains(int symbol) {
        for (int s : symbols)
            if (s == symbol)
                return true;
        return false;
    }

    public int[] content() {
        return symbols;
    }

    /** the node spanning exactly [from, to), or null */
    public ParseNode locate(int from, int to) {
        if (this.from == from && this.to == to)
            return this;
        for (ParseNode child : children)
            if (child.from <= from && to <= child.to)
                return child.locate(from, to);
        return null;
    }

    /** the leaf holding token pos, or null */
    public ParseNode leafAtPos(int pos) {
        if (pos < from || to <= pos)
            return null;
        for (ParseNode child : children)
            if (child.from <= pos && pos < child.to)
                return child.leafAtPos(pos);
        return children.isEmpty() ? this : null;
    }

    public String tree() {
        StringBuilder ret = new StringBuilder();
        tree(ret, 0);
        return ret.toString();
    }

    private void tree(StringBuilder ret, int level) {
        ret.append("  ".repeat(level)).append(this).append('\n');
        for (ParseNode child : children)
            child.tree(ret, level + 1);
    }

    public String toString() {
        StringBuilder ret = new StringBuilder("[" + from + "," + to + ")");
        for (int s : symbols)
            ret.append(' ').append(earley == null ? String.valueOf(s) : earley.allSymbols[s]);
        return ret.toString();
    }
}
