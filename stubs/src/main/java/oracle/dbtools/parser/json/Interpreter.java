/* Stand-in for the maker's JSON library: reads a JSON text into NamedValues. */
package oracle.dbtools.parser.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.LexerToken;

public class Interpreter {
    private List<LexerToken> src;
    private int pos;

    public NamedValue eval(String text) throws IOException {
        src = LexerToken.parse(text);
        pos = 0;
        NamedValue ret = value(null);
        if (pos != src.size())
            throw new IOException("Invalid JSON at " + (pos < src.size() ? src.get(pos).begin : text.length()));
        return ret;
    }

    private String next() throws IOException {
        if (pos >= src.size())
            throw new IOException("Unexpected end of JSON");
        return src.get(pos++).content;
    }

    private NamedValue value(String name) throws IOException {
        NamedValue ret = new NamedValue();
        ret.name = name;
        String t = next();
        if ("{".equals(t) || "[".equals(t)) {
            ret.array = "[".equals(t);
            String close = ret.array ? "]" : "}";
            ret.composite = new ArrayList<>();
            if (pos < src.size() && close.equals(src.get(pos).content)) {
                pos++;
                return ret;
            }
            for (;;) {
                String member = null;
                if (!ret.array) {
                    member = next();
                    if (!":".equals(next()))
                        throw new IOException("':' expected after " + member);
                }
                ret.composite.add(value(member));
                t = next();
                if (close.equals(t))
                    return ret;
                if (!",".equals(t))
                    throw new IOException("',' or '" + close + "' expected, found " + t);
            }
        }
        ret.atomic = t;
        return ret;
    }
}
