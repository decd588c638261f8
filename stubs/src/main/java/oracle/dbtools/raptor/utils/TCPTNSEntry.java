/* Stand-in for the maker's TNS utilities: a tnsnames.ora entry reached over TCP. */
package oracle.dbtools.raptor.utils;

public class TCPTNSEntry {
    private final String name;
    private final String description;

    public TCPTNSEntry(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getJDBCUrl() {
        return "jdbc:oracle:thin:@" + description;
    }
}
