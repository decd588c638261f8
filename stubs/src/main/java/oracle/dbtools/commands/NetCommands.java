/* Stand-in for the maker's network command extension: none ships, so nothing registers. */
package oracle.dbtools.commands;

public class NetCommands {
    public static void registerCommands() {
    }
}
