/*
 * Stand-in for the maker's wallet library: the entries of a tnsnames.ora text. An entry is
 * "alias[, alias ...] = (DESCRIPTION = ...)" with balanced parentheses; '#' starts a comment.
 */
package oracle.dbtools.jdbc.wallet;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class TNSNames {
    private final Map<String, TNSEntry> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public TNSNames(String text) {
        for (Map.Entry<String, String> e : parse(text).entrySet())
            entries.put(e.getKey(), new TNSEntry(e.getValue()));
    }

    /** alias to its description, the description's white space removed */
    public static Map<String, String> parse(String text) {
        Map<String, String> ret = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String t = text.replaceAll("#[^\\n]*", "");
        int i = 0;
        while (i < t.length()) {
            int eq = t.indexOf('=', i);
            if (eq < 0)
                break;
            String aliases = t.substring(i, eq).trim();
            int start = t.indexOf('(', eq), depth = 0, end = start;
            if (start < 0)
                break;
            do {
                char c = t.charAt(end++);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            } while (depth > 0 && end < t.length());
            String description = t.substring(start, end).replaceAll("\\s+", "");
            for (String alias : aliases.split(","))
                if (!alias.isBlank())
                    ret.put(alias.trim(), description);
            i = end;
        }
        return ret;
    }

    public Collection<String> nsNames() {
        return entries.keySet();
    }

    public TNSEntry getTNSEntry(String name) {
        return entries.get(name);
    }
}
