/* Stand-in for the maker's utilities: the printer of lists in colour that the client hands to the formatters. */
package oracle.dbtools.raptor.utils;

public class AnsiColorListPrinter {
}
