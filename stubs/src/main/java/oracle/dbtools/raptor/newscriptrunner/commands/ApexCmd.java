/* Stand-in for the maker's APEX command: only the list printer its output uses. */
package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.raptor.utils.AnsiColorListPrinter;

public class ApexCmd {
    static AnsiColorListPrinter listPrinter;

    public static void setListPrinter(AnsiColorListPrinter printer) {
        listPrinter = printer;
    }
}
