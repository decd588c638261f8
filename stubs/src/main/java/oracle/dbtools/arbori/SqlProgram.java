/* Stand-in for the maker's Arbori engine: a program over SQL parse trees. */
package oracle.dbtools.arbori;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.parser.plsql.SqlEarley;

public class SqlProgram extends Program {
    private String structKind;

    /** compiles the program; the stand-in raises no IOException, the library's signature has it */
    public SqlProgram(String text) throws IOException {
        super(SqlEarley.partialRecognizer(), null);
        compile(text, null, true);
    }

    /** the kind of struct the callbacks get ("JS": plain script objects) */
    public void setStruct(String kind) {
        this.structKind = kind;
    }

    /** evaluates over no document: every rule is empty */
    public Map<String, MaterializedPredicate> eval() {
        return eval(null, struct);
    }
}
