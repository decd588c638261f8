/* Stand-in for the maker's utilities: string helpers. */
package oracle.dbtools.common.utils;

public class StringUtils {
    /** without trailing white space */
    public static String rtrim(String s) {
        return s == null ? null : s.replaceAll("\\s+$", "");
    }
}
