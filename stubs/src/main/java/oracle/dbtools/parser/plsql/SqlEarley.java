/* Stand-in for the maker's parser library: the SQL, PL/SQL and client command grammar, top "sql_statements". */
package oracle.dbtools.parser.plsql;

import oracle.dbtools.parser.Earley;

public class SqlEarley {
    private static Earley parser;

    public static synchronized Earley partialRecognizer() {
        if (parser == null)
            parser = Earley.fromResource(SqlEarley.class, "sql.grammar");
        return parser;
    }
}
