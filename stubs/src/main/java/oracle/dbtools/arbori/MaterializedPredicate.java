/* Stand-in for the maker's Arbori engine: the tuples a rule found. */
package oracle.dbtools.arbori;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.ParseNode;

public class MaterializedPredicate {
    final List<String> attributes;
    final List<Tuple> tuples = new ArrayList<>();

    MaterializedPredicate(List<String> attributes) {
        this.attributes = attributes;
    }

    public int arity() {
        return attributes.size();
    }

    public String getAttribute(int i) {
        return attributes.get(i);
    }

    public List<Tuple> getTuples() {
        return tuples;
    }

    public ParseNode getAttribute(Tuple tuple, String name) {
        return tuple.values.get(name);
    }
}
