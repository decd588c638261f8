/*
 * Value object for one database object (name, type, owner), as returned by the dictionary queries.
 * A static table ranks object types; compareTo sorts by that rank so lookups can pick the
 * preferred match, and secondClassCitizen uses the same rank to mark synonyms and the later-ranked
 * types as secondary. pluralType gives the heading form that Dictionary.plural2single reverses.
 */
package oracle.dbtools.lsp.dictionary;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.util.Service;

public class Item implements Comparable<Item> {
    public String name;
    public String type;
    public String owner;

    public Item(String name, String type, String owner) {
        this.name = Service.addDoubleQuote(name);
        this.type = type;
        this.owner = Service.addDoubleQuote(owner);
    }

    public String toString() {
        // A null owner prints as an empty prefix, e.g. ".TABLE.EMP".
        return (owner != null ? owner : "") + '.' + type + '.' + name;
    }

    /**
     * Ranks by singular type name; lower ranks win in compareTo, and any type not listed ranks
     * 999.
     */
    final static Map<String, Integer> orderedTypes = new HashMap<String, Integer>();

    static {
        orderedTypes.put("SYNONYM", 0);
        orderedTypes.put("TABLE", 1);
        orderedTypes.put("VIEW", 2);

        orderedTypes.put("PACKAGE", 3);
        orderedTypes.put("PROCEDURE", 4);
        orderedTypes.put("FUNCTION", 5);
        orderedTypes.put("TRIGGER", 6);
        orderedTypes.put("TYPE", 7);

        orderedTypes.put("INDEX", 8);
        orderedTypes.put("MATERIALIZED VIEW", 9);
        orderedTypes.put("MATERIALIZED VIEW LOG", 10);
        orderedTypes.put("OPERATOR", 11);
        orderedTypes.put("QUEUE", 12);
        orderedTypes.put("QUEUE TABLE", 13);
        orderedTypes.put("SEQUENCE", 14);
        orderedTypes.put("DATABASE LINK", 15);
        orderedTypes.put("DIRECTORY", 16);
        orderedTypes.put("EDITION", 17);
        orderedTypes.put("PUBLIC SYNONYM", 18);
    }

    public boolean secondClassCitizen() {
        // Synonyms and everything ranked after TRIGGER count as secondary; the map ranks each object
        // type, keyed in the singular as the types are, and an unlisted type ranks 999 as in
        // compareTo.
        if (0 == orderedTypes.getOrDefault(type, 999))
            return true;
        if (6 < orderedTypes.getOrDefault(type, 999))
            return true;
        return false;
    }

    @Override
    public int compareTo(Item that) {
        // Ranks are small, so the subtraction cannot overflow; e.g. TABLE (1) against VIEW (2)
        // gives -1, putting the table first.
        Integer thisOrd = orderedTypes.get(this.type);
        if (null == thisOrd)
            thisOrd = 999;
        Integer thatOrd = orderedTypes.get(that.type);
        if (null == thatOrd)
            thatOrd = 999;
        return thisOrd - thatOrd;
    }

    /**
     * Appends "S" except for the two irregular plurals, e.g. TABLE gives TABLES and INDEX gives
     * INDEXES.
     */
    public String pluralType() {
        if ("INDEX".equalsIgnoreCase(type))
            return "INDEXES";
        if ("DICTIONARY".equalsIgnoreCase(type))
            return "DICTIONARIES";
        return type + "S";
    }

}
