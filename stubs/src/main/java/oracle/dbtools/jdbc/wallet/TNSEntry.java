/* Stand-in for the maker's wallet library: an entry of a wallet's tnsnames.ora. */
package oracle.dbtools.jdbc.wallet;

public class TNSEntry {
    private final String name;
    private final String description;

    public TNSEntry(String name, String description) {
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
