/*
 * Stand-in for the maker's script engine: splits a script into commands. SQL ends at ';' or at
 * '/' on its own line, PL/SQL (BEGIN, DECLARE, CREATE PROCEDURE ...) at '/' or '.' on its own
 * line, and client commands at the end of their line ('-' at the end continues it).
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;

public class SqlParserProvider {
    static final Set<String> SQL = Set.of("select", "with", "insert", "update", "delete", "merge", "create", "alter", "drop",
            "truncate", "grant", "revoke", "commit", "rollback", "savepoint", "lock", "comment", "call", "explain", "analyze",
            "rename", "purge", "flashback", "audit", "noaudit", "values", "(");
    static final Map<String, StmtSubType> SET = Map.ofEntries(Map.entry("editfile", StmtSubType.G_S_SET_EDITFILE),
            Map.entry("embedded", StmtSubType.G_S_SET_EMBEDDED), Map.entry("suffix", StmtSubType.G_S_SET_SUFFIX),
            Map.entry("time", StmtSubType.G_S_SET_TIME), Map.entry("clearscreen", StmtSubType.G_S_SET_CLEARSCREEN),
            Map.entry("encoding", StmtSubType.G_S_SET_ENCODING), Map.entry("sqlpluscompatibility", StmtSubType.G_S_SET_SQLCOMPATABILITY),
            Map.entry("codescan", StmtSubType.G_S_SET_CODESCAN), Map.entry("history", StmtSubType.G_S_SET_HISTORY),
            Map.entry("highlighting", StmtSubType.G_S_SET_HIGHLIGHTING), Map.entry("statusbar", StmtSubType.G_S_SET_STATUSBAR),
            Map.entry("editor", StmtSubType.G_S_SET_EDITOR), Map.entry("exitcommit", StmtSubType.G_S_SET_EXITCOMMIT),
            Map.entry("tns", StmtSubType.G_S_SET_TNS));
    /** settings accepted and ignored */
    static final Set<String> IGNORED = Set.of("flagger", "tab", "sqlblanklines", "shiftinout", "recsep", "recsepchar", "sqlcase",
            "sqlcontinue", "sqlnumber", "sqlprefix", "newpage", "underline", "wrap", "trimspool", "trimout", "arraysize", "12.1longidentifier");
    /** settings the engine keeps itself, and those client listeners watch for on every command */
    static final Set<String> OWN = Set.of("define", "echo", "feedback", "heading", "pagesize", "linesize", "serveroutput", "timing",
            "autocommit", "termout", "verify", "sqlprompt", "cloudconfig", "wallet", "appinfo");
    static final Map<String, StmtSubType> WORDS = Map.ofEntries(Map.entry("connect", StmtSubType.G_S_CONNECT),
            Map.entry("conn", StmtSubType.G_S_CONNECT), Map.entry("disconnect", StmtSubType.G_S_DISCONNECT),
            Map.entry("disc", StmtSubType.G_S_DISCONNECT), Map.entry("exit", StmtSubType.G_S_EXIT), Map.entry("quit", StmtSubType.G_S_EXIT),
            Map.entry("start", StmtSubType.G_S_AT), Map.entry("sta", StmtSubType.G_S_AT), Map.entry("define", StmtSubType.G_S_DEFINE),
            Map.entry("def", StmtSubType.G_S_DEFINE), Map.entry("undefine", StmtSubType.G_S_UNDEFINE), Map.entry("undef", StmtSubType.G_S_UNDEFINE),
            Map.entry("set", StmtSubType.G_S_SET), Map.entry("show", StmtSubType.G_S_SHOW), Map.entry("sho", StmtSubType.G_S_SHOW),
            Map.entry("spool", StmtSubType.G_S_SPOOL), Map.entry("spo", StmtSubType.G_S_SPOOL), Map.entry("clear", StmtSubType.G_S_CLEAR),
            Map.entry("cl", StmtSubType.G_S_CLEAR), Map.entry("prompt", StmtSubType.G_S_PROMPT), Map.entry("pro", StmtSubType.G_S_PROMPT),
            Map.entry("whenever", StmtSubType.G_S_WHENEVER), Map.entry("list", StmtSubType.G_S_LIST), Map.entry("l", StmtSubType.G_S_LIST),
            Map.entry("li", StmtSubType.G_S_LIST), Map.entry("lis", StmtSubType.G_S_LIST), Map.entry("append", StmtSubType.G_S_APPEND),
            Map.entry("a", StmtSubType.G_S_APPEND), Map.entry("app", StmtSubType.G_S_APPEND), Map.entry("change", StmtSubType.G_S_CHANGE),
            Map.entry("c", StmtSubType.G_S_CHANGE), Map.entry("del", StmtSubType.G_S_DEL_PLUS), Map.entry("input", StmtSubType.G_S_INPUT),
            Map.entry("i", StmtSubType.G_S_INPUT), Map.entry("get", StmtSubType.G_S_GET), Map.entry("save", StmtSubType.G_S_SAVE),
            Map.entry("sav", StmtSubType.G_S_SAVE), Map.entry("store", StmtSubType.G_S_STORE), Map.entry("edit", StmtSubType.G_S_EDIT),
            Map.entry("ed", StmtSubType.G_S_EDIT), Map.entry("run", StmtSubType.G_S_RUN), Map.entry("r", StmtSubType.G_S_RUN),
            Map.entry("help", StmtSubType.G_S_HELP), Map.entry("h", StmtSubType.G_S_HELP), Map.entry("?", StmtSubType.G_S_HELP),
            Map.entry("history", StmtSubType.G_S_HISTORY), Map.entry("sshtunnel", StmtSubType.G_S_SSHTUNNEL),
            Map.entry("startup", StmtSubType.G_S_STARTUP), Map.entry("shutdown", StmtSubType.G_S_SHUTDOWN),
            Map.entry("oradebug", StmtSubType.G_S_ORADEBUG), Map.entry("format", StmtSubType.G_S_FORMAT), Map.entry("doc", StmtSubType.G_S_DOC_PLUS),
            Map.entry("rem", StmtSubType.G_S_COMMENT_PLUS), Map.entry("remark", StmtSubType.G_S_COMMENT_PLUS), Map.entry("pwd", StmtSubType.G_S_PWD));
    static final Map<String, StmtSubType> SHOW = Map.of("version", StmtSubType.G_S_VERSION, "drivers", StmtSubType.G_S_DRIVERS,
            "keymap", StmtSubType.G_S_KEYMAP);

    public static Iterator<ISQLCommand> getScriptParserIterator(ScriptRunnerContext ctx, Reader reader) {
        List<ISQLCommand> ret = new ArrayList<>(split(read(reader)));
        return ret.iterator();
    }

    static String read(Reader reader) {
        StringBuilder text = new StringBuilder();
        try {
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0;)
                text.append(buf, 0, n);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return text.toString().replace("\r\n", "\n");
    }

    static String word(String text, int n) {
        String[] words = text.trim().toLowerCase().split("[\\s;]+");
        return words.length > n ? words[n] : "";
    }

    static boolean isPlsql(String text) {
        String start = text.trim().toLowerCase().replaceAll("\\s+", " ");
        return start.matches("^(begin|declare)\\b[\\s\\S]*")
                || start.matches("^create (or replace )?((editionable|noneditionable) )?(procedure|function|package|trigger|type|library)\\b[\\s\\S]*");
    }

    /** the commands of a script, each with its first line number */
    static List<SQLCommand> split(String text) {
        List<SQLCommand> ret = new ArrayList<>();
        int pos = 0, n = text.length();
        while (pos < n) {
            while (pos < n && Character.isWhitespace(text.charAt(pos)))
                pos++;
            if (pos >= n)
                break;
            int line = 1 + (int) text.substring(0, pos).chars().filter(c -> c == '\n').count();
            int eol = text.indexOf('\n', pos);
            if (eol < 0)
                eol = n;
            String rest = text.substring(pos);
            String first = word(rest, 0);
            if (isPlsql(rest)) {
                int end = pos;
                String terminator = "";
                for (int l = pos; l < n;) {
                    int e = text.indexOf('\n', l);
                    if (e < 0)
                        e = n;
                    String t = text.substring(l, e).trim();
                    if (l > pos && (t.equals("/") || t.equals("."))) {
                        terminator = t.equals("/") ? "/" : "";
                        ret.add(new SQLCommand(StmtType.G_C_PLSQL, StmtSubType.G_S_PLSQL, text.substring(pos, end).trim(), terminator, line));
                        pos = e + 1;
                        terminator = null;
                        break;
                    }
                    end = e;
                    l = e + 1;
                }
                if (terminator != null) {
                    ret.add(new SQLCommand(StmtType.G_C_PLSQL, StmtSubType.G_S_PLSQL, text.substring(pos).trim(), "", line));
                    pos = n;
                }
            } else if (SQL.contains(first) || rest.startsWith("(")) {
                pos = sql(text, pos, line, first, ret);
            } else {
                // a client command: one line, '-' at its end continues it
                StringBuilder cmd = new StringBuilder(text.substring(pos, eol).trim());
                while (cmd.toString().endsWith(" -") && eol < n) {
                    int next = text.indexOf('\n', eol + 1);
                    next = next < 0 ? n : next;
                    cmd.setLength(cmd.length() - 1);
                    cmd.append(text, eol + 1, next);
                    eol = next;
                }
                String c = cmd.toString().trim();
                String terminator = "";
                if (c.endsWith(";") && !first.equals("rem") && !first.equals("remark") && !first.equals("prompt") && !first.equals("pro")) {
                    c = c.substring(0, c.length() - 1).trim();
                    terminator = ";";
                }
                ret.add(new SQLCommand(c.startsWith("--") ? StmtType.G_C_COMMENT : StmtType.G_C_SQLPLUS, subType(c), c, terminator, line));
                pos = eol + 1;
            }
        }
        return ret;
    }

    /** reads a SQL statement from pos: to ';' outside quotes and comments, '/' alone on a line, a blank line or the end */
    private static int sql(String text, int pos, int line, String first, List<SQLCommand> ret) {
        int n = text.length();
        StmtSubType subType = first.equals("select") || first.equals("(") || first.equals("values") ? StmtSubType.G_S_SELECT
                : first.equals("with") ? StmtSubType.G_S_WITH
                : Set.of("insert", "update", "delete", "merge").contains(first) ? StmtSubType.G_S_DML
                : first.equals("commit") ? StmtSubType.G_S_COMMIT : first.equals("rollback") ? StmtSubType.G_S_ROLLBACK : StmtSubType.G_S_DDL;
        int i = pos;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"') {
                int close = text.indexOf(c, i + 1);
                i = close < 0 ? n : close + 1;
            } else if (text.startsWith("--", i)) {
                int e = text.indexOf('\n', i);
                i = e < 0 ? n : e;
            } else if (text.startsWith("/*", i)) {
                int e = text.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 2;
            } else if (c == ';') {
                ret.add(new SQLCommand(StmtType.G_C_SQL, subType, text.substring(pos, i).trim(), ";", line));
                return i + 1;
            } else if (c == '\n') {
                int e = text.indexOf('\n', i + 1);
                String next = text.substring(i + 1, e < 0 ? n : e).trim();
                if (next.equals("/") || next.isEmpty()) {
                    ret.add(new SQLCommand(StmtType.G_C_SQL, subType, text.substring(pos, i).trim(), next.isEmpty() ? "" : "/", line));
                    return e < 0 ? n : e + 1;
                }
                i++;
            } else
                i++;
        }
        SQLCommand unfinished = new SQLCommand(StmtType.G_C_SQL, subType, text.substring(pos).trim(), "", line);
        unfinished.setProperty("incomplete", Boolean.TRUE);
        ret.add(unfinished);
        return n;
    }

    static StmtSubType subType(String cmd) {
        String first = word(cmd, 0), second = word(cmd, 1);
        if (cmd.startsWith("--"))
            return StmtSubType.G_S_COMMENT_PLUS;
        if (cmd.startsWith("@"))
            return StmtSubType.G_S_AT;
        if (cmd.equals("/"))
            return StmtSubType.G_S_SLASH;
        if (cmd.matches("(?is)(c|change)[^\\p{L}\\p{N}\\s].*"))
            return StmtSubType.G_S_CHANGE;
        if (first.equals("set"))
            return SET.containsKey(second) ? SET.get(second) : IGNORED.contains(second) ? StmtSubType.G_S_SET_IGNORE_SETTING_MODE
                    : OWN.contains(second) ? StmtSubType.G_S_SET : StmtSubType.G_S_SET_UNKNOWN;
        if ((first.equals("show") || first.equals("sho")) && SHOW.containsKey(second))
            return SHOW.get(second);
        return WORDS.getOrDefault(first, StmtSubType.G_S_UNKNOWN);
    }
}
