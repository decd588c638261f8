/* Stand-in for the maker's JSON library: JSON string escaping. */
package oracle.dbtools.parser.json;

public class Util {
    /** escapes a text for use inside a JSON string */
    public static String sugarcoatText(String text) {
        if (text == null)
            return "";
        StringBuilder ret = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
            case '"': ret.append("\\\""); break;
            case '\\': ret.append("\\\\"); break;
            case '\n': ret.append("\\n"); break;
            case '\r': ret.append("\\r"); break;
            case '\t': ret.append("\\t"); break;
            default:
                if (c < 0x20)
                    ret.append(String.format("\\u%04x", (int) c));
                else
                    ret.append(c);
            }
        }
        return ret.toString();
    }

    /** strips the surrounding double quotes */
    public static String cleanText(String text) {
        if (text != null && text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
            return text.substring(1, text.length() - 1);
        return text;
    }
}
