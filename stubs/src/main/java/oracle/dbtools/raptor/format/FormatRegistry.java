/* Stand-in for the maker's output formats: the line terminator they write. */
package oracle.dbtools.raptor.format;

public class FormatRegistry {
    private static String lineTerminator = "\n";

    public static void setLineTerminator(String terminator) {
        lineTerminator = terminator;
    }
}
