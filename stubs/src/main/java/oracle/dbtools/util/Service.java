/* Stand-in for the maker's utilities: line maps, files and resources, identifier quoting. */
package oracle.dbtools.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Service {
    /** offsets where each line starts */
    public static int[] lineMap(String text) {
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == '\n')
                starts.add(i + 1);
        return starts.stream().mapToInt(Integer::intValue).toArray();
    }

    public static int charPos2LineNo0(int[] lineMap, int pos) {
        int line = 0;
        while (line + 1 < lineMap.length && lineMap[line + 1] <= pos)
            line++;
        return line;
    }

    public static int charPos2LineNo1(int[] lineMap, int pos) {
        return charPos2LineNo0(lineMap, pos) + 1;
    }

    public static int lineNo2CharPos0(int[] lineMap, int line) {
        if (line < 0)
            return 0;
        return line < lineMap.length ? lineMap[line] : lineMap[lineMap.length - 1];
    }

    public static int lineNo2CharPos1(int[] lineMap, int line) {
        return lineNo2CharPos0(lineMap, line - 1);
    }

    public static String readFile(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
    }

    /** a resource beside the class */
    public static String readFile(Class<?> c, String name) throws IOException {
        try (InputStream in = c.getResourceAsStream(name)) {
            if (in == null)
                throw new IOException(name + " not found");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** a quoted name loses its quotes and keeps its case, any other is upper case */
    public static String handleMixedCase(String name) {
        if (name == null)
            return null;
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
            return name.substring(1, name.length() - 1);
        return name.toUpperCase();
    }

    /** quotes a name that is no plain upper case identifier */
    public static String addDoubleQuote(String name) {
        if (name == null || name.startsWith("\"") || name.matches("[A-Z][A-Z0-9_$#]*"))
            return name;
        return '"' + name + '"';
    }

    public static String padln(String s, int len) {
        StringBuilder ret = new StringBuilder(s);
        while (ret.length() < len)
            ret.append(' ');
        return ret.toString();
    }
}
