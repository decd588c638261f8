/*
 * Stand-in for the maker's update check: no update server can be had, so nothing is loaded; the
 * message saved by the last check (a file under the user's home) is what the banner shows.
 */
package oracle.dbtools.versions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

public class CheckForUpdates {
    private static Path saved() {
        return Paths.get(System.getProperty("user.home"), ".sqlcl", "update.txt");
    }

    public static String getBanner() {
        try {
            return Files.exists(saved()) ? Files.readString(saved()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static CheckForUpdates check() {
        return new CheckForUpdates();
    }

    public boolean isLoaded() {
        return false;
    }

    public String getLatestOracleVersion() {
        return SQLclVersion.getSQLclOracleVersion();
    }

    public String getLatestVersion() {
        return SQLclVersion.getSQLclVersion();
    }

    public String getBroadcastMessage() {
        return null;
    }

    public boolean isMessageShowable(Date date) {
        return false;
    }

    public void save(String message) {
        try {
            Files.createDirectories(saved().getParent());
            Files.writeString(saved(), message);
        } catch (IOException e) {
            // the next start shows nothing
        }
    }
}
