/* Stand-in for the maker's parser library: the JSON grammar, top symbol "top". */
package oracle.dbtools.parser.json;

import oracle.dbtools.parser.Earley;

public class JsonEarley {
    private static Earley parser;

    public static synchronized Earley jsonParser() {
        if (parser == null)
            parser = Earley.fromResource(JsonEarley.class, "json.grammar");
        return parser;
    }
}
