/* Stand-in for the maker's result set formatter: the most rows a query prints. */
package oracle.dbtools.db;

public class ResultSetFormatter {
    private static int maxLines = 5000;

    public static void setMaxLines(int lines) {
        maxLines = lines;
    }

    public static int getMaxLines() {
        return maxLines;
    }
}
