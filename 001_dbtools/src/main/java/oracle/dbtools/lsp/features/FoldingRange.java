package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

/**
 * Lines (0-based) of a foldable region; equal ranges are kept once.
 */
public class FoldingRange implements Jsonable {
    int startLine;
    int endLine;

    public FoldingRange(int startLine, int endLine) {
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public String toJson() {
        return "{ \"startLine\": " + startLine + ", \"endLine\": " + endLine + " }";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FoldingRange && ((FoldingRange) o).startLine == startLine && ((FoldingRange) o).endLine == endLine;
    }

    @Override
    public int hashCode() {
        return startLine * 31 + endLine;
    }
}
