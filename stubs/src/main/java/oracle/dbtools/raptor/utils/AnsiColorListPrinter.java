/* Stand-in for the maker's utilities: prints lists, headings in bold when ANSI colour is on. */
package oracle.dbtools.raptor.utils;

public class AnsiColorListPrinter {
    public String heading(String text, boolean color) {
        return color ? "\u001B[1m" + text + "\u001B[0m" : text;
    }
}
