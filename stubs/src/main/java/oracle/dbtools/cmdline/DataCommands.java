/* Stand-in for the maker's data command extension: none ships, so nothing registers. */
package oracle.dbtools.cmdline;

public class DataCommands {
    public static void registerCommands() {
    }
}
