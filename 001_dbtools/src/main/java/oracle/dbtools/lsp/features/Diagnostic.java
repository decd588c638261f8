package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * An error shown in the document; the message is escaped here.
 */
public class Diagnostic implements Jsonable {
    Range range;
    String message;

    public Diagnostic(Range range, String message) {
        this.range = range;
        this.message = message;
    }

    public String toJson() {
        return "{ \"range\": " + range.toJson() + ", \"severity\": 1, \"message\": \"" + Util.sugarcoatText(message) + "\" }";
    }
}
