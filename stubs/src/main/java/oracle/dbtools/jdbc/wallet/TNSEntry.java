/* Stand-in for the maker's wallet library: an entry of a wallet's tnsnames.ora. */
package oracle.dbtools.jdbc.wallet;

public class TNSEntry {
    private final String description;

    public TNSEntry(String description) {
        this.description = description;
    }

    public String getJDBCUrl() {
        return "jdbc:oracle:thin:@" + description;
    }
}
