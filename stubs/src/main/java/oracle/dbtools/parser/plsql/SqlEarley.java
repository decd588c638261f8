/* Stand-in for the maker's parser library: the SQL, PL/SQL and client command grammar, top "sql_statements". */
package oracle.dbtools.parser.plsql;

import java.io.IOException;
import java.io.UncheckedIOException;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.util.Service;

public class SqlEarley {
    private static Earley parser;

    public static synchronized Earley partialRecognizer() {
        if (parser == null)
            try {
                parser = new Earley(Service.readFile(SqlEarley.class, "sql.grammar"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        return parser;
    }
}
