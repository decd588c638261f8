/* Stand-in for the maker's INFO command: only the list printer its output uses. */
package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.raptor.utils.AnsiColorListPrinter;

public class Info {
    static AnsiColorListPrinter listPrinter;

    public static void setListPrinter(AnsiColorListPrinter printer) {
        listPrinter = printer;
    }
}
