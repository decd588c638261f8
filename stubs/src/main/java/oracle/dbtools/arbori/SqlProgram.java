/* Stand-in for the maker's Arbori engine: a program over SQL parse trees. */
package oracle.dbtools.arbori;

import java.util.Map;

import oracle.dbtools.parser.plsql.SqlEarley;

public class SqlProgram extends Program {
    private String structKind;

    public SqlProgram(String text) {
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
