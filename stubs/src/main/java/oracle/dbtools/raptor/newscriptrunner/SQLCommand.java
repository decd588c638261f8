/* Stand-in for the maker's script engine: a command with its type, subtype, terminator and text. */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.HashMap;
import java.util.Map;

public class SQLCommand implements ISQLCommand {
    public enum StmtType {
        G_C_SQL, G_C_PLSQL, G_C_SQLPLUS, G_C_COMMENT, G_C_UNKNOWN
    }

    public enum StmtSubType {
        G_S_SELECT, G_S_WITH, G_S_DML, G_S_DDL, G_S_COMMIT, G_S_ROLLBACK, G_S_PLSQL, G_S_CONNECT, G_S_DISCONNECT, G_S_EXIT,
        G_S_AT, G_S_DEFINE, G_S_UNDEFINE, G_S_SET, G_S_SHOW, G_S_SPOOL, G_S_CLEAR, G_S_PROMPT, G_S_WHENEVER, G_S_LIST,
        G_S_APPEND, G_S_CHANGE, G_S_DEL_PLUS, G_S_INPUT, G_S_GET, G_S_SAVE, G_S_STORE, G_S_EDIT, G_S_RUN, G_S_SLASH,
        G_S_HELP, G_S_HISTORY, G_S_SSHTUNNEL, G_S_STARTUP, G_S_SHUTDOWN, G_S_ORADEBUG, G_S_VERSION, G_S_DRIVERS,
        G_S_KEYMAP, G_S_FORMAT, G_S_DOC_PLUS, G_S_COMMENT_PLUS, G_S_PWD, G_S_UNKNOWN, G_S_SET_EDITFILE, G_S_SET_EMBEDDED,
        G_S_SET_SUFFIX, G_S_SET_TIME, G_S_SET_CLEARSCREEN, G_S_SET_ENCODING, G_S_SET_SQLCOMPATABILITY, G_S_SET_CODESCAN,
        G_S_SET_HISTORY, G_S_SET_HIGHLIGHTING, G_S_SET_STATUSBAR, G_S_SET_EDITOR, G_S_SET_EXITCOMMIT, G_S_SET_TNS,
        G_S_SET_IGNORE_SETTING_MODE, G_S_SET_UNKNOWN, G_S_FORALLSTMTS_STMTSUBTYPE
    }

    String sqlOrig;
    String sql;
    String terminator;
    StmtType type;
    StmtSubType subType;
    int line;
    int depth;
    long timing;
    boolean fail;
    private final Map<String, Object> properties = new HashMap<>();

    public SQLCommand(StmtType type, StmtSubType subType, String sqlOrig, String terminator, int line) {
        this.type = type;
        this.subType = subType;
        this.sqlOrig = sqlOrig;
        this.sql = sqlOrig;
        this.terminator = terminator;
        this.line = line;
    }

    public String getSQLOrig() {
        return sqlOrig;
    }

    public String getSql() {
        return sql;
    }

    /** the text of a statement that is not finished yet */
    public String getModifiedSQL() {
        return sql;
    }

    public String getLoweredTrimmedNoWhitespaceSQL() {
        return sql.toLowerCase().replaceAll("\\s+", "");
    }

    public String getStatementTerminator() {
        return terminator;
    }

    public StmtType getStmtType() {
        return type;
    }

    public StmtSubType getStmtSubType() {
        return subType;
    }

    public long getTiming() {
        return timing;
    }

    public int getdepth() {
        return depth;
    }

    public boolean isFail() {
        return fail;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public String toString() {
        return type + "/" + subType + ": " + sqlOrig;
    }
}
