/*
 * Stand-in for the maker's JSON library: a JSON value with the member name it stands under. Names
 * and string values keep their quotes; objects and arrays hold their parts in composite.
 */
package oracle.dbtools.parser.json;

import java.util.List;

public class NamedValue {
    public String name;
    public String atomic;
    public List<NamedValue> composite;
    boolean array;

    /** the value as text; object members are written name=value */
    public String valueString() {
        if (composite == null)
            return atomic;
        StringBuilder ret = new StringBuilder(array ? "[" : "{");
        for (NamedValue part : composite) {
            if (ret.length() > 1)
                ret.append(',');
            if (part.name != null)
                ret.append(part.name).append('=');
            ret.append(part.valueString());
        }
        return ret.append(array ? ']' : '}').toString();
    }

    public String toString() {
        return (name == null ? "" : name + "=") + valueString();
    }
}
