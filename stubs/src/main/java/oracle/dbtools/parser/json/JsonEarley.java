/* Stand-in for the maker's parser library: the JSON grammar, top symbol "top". */
package oracle.dbtools.parser.json;

import java.io.IOException;
import java.io.UncheckedIOException;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.util.Service;

public class JsonEarley {
    private static Earley parser;

    public static synchronized Earley jsonParser() {
        if (parser == null)
            try {
                parser = new Earley(Service.readFile(JsonEarley.class, "json.grammar"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        return parser;
    }
}
