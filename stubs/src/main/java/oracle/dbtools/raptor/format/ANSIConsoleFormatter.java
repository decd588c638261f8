/* Stand-in for the maker's ANSI console format: only the list printer it uses. */
package oracle.dbtools.raptor.format;

import oracle.dbtools.raptor.utils.AnsiColorListPrinter;

public class ANSIConsoleFormatter {
    static AnsiColorListPrinter listPrinter;

    public static void setListPrinter(AnsiColorListPrinter printer) {
        listPrinter = printer;
    }
}
