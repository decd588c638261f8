/*
 * Stand-in for the maker's TNS utilities: tnsnames.ora is looked for in the folder of the
 * oracle.net.tns_admin property, then $TNS_ADMIN, $ORACLE_HOME/network/admin and the working
 * directory; the first folder holding one is used.
 */
package oracle.dbtools.raptor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.jdbc.wallet.TNSNames;

public class TNSHelper {
    public static String getOracleHome() {
        return System.getenv("ORACLE_HOME");
    }

    /** the folders searched, in order, up to the one used, which comes last */
    public static Map<String, String> getTNSLookupLocations() {
        Map<String, String> candidates = new LinkedHashMap<>();
        String property = System.getProperty("oracle.net.tns_admin");
        if (property != null && !property.isEmpty())
            candidates.put("oracle.net.tns_admin", property);
        if (System.getenv("TNS_ADMIN") != null)
            candidates.put("TNS_ADMIN", System.getenv("TNS_ADMIN"));
        if (getOracleHome() != null)
            candidates.put("ORACLE_HOME", getOracleHome() + File.separator + "network" + File.separator + "admin");
        candidates.put("Working directory", System.getProperty("user.dir"));
        Map<String, String> ret = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : candidates.entrySet()) {
            ret.put(e.getKey(), e.getValue());
            if (new File(e.getValue(), "tnsnames.ora").isFile())
                break;
        }
        return ret;
    }

    public static ArrayList<TCPTNSEntry> getTNSEntries() {
        ArrayList<TCPTNSEntry> ret = new ArrayList<>();
        String used = null;
        for (String location : getTNSLookupLocations().values())
            used = location;
        try {
            for (Map.Entry<String, String> e : TNSNames.parse(Files.readString(new File(used, "tnsnames.ora").toPath())).entrySet())
                ret.add(new TCPTNSEntry(e.getKey(), e.getValue()));
        } catch (IOException e) {
            // no tnsnames.ora there
        }
        return ret;
    }

    /** the entry of that alias, or null */
    public static TCPTNSEntry getEntry(String alias) {
        for (TCPTNSEntry entry : getTNSEntries())
            if (entry.getName().equalsIgnoreCase(alias))
                return entry;
        return null;
    }
}
