/* Stand-in for the maker's Arbori engine: one row of a predicate, a node for each attribute. */
package oracle.dbtools.arbori;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.parser.ParseNode;

public class Tuple {
    final Map<String, ParseNode> values;

    Tuple(Map<String, ParseNode> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public String toString() {
        return values.toString();
    }
}
