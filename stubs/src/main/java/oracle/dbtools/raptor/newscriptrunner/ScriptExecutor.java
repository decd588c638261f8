/*
 * Stand-in for the maker's script engine: runs a script's commands in order. Each command goes to
 * the listeners registered for its subtype and to those for all commands; what none handles runs
 * here: SQL and PL/SQL on the current connection, CONNECT, DISCONNECT, EXIT, @ and START, DEFINE
 * and &substitution, SET and SHOW, SPOOL, CLEAR SCREEN, PROMPT, WHENEVER SQLERROR, / and RUN.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.show.ShowRegistry;
import oracle.dbtools.raptor.newscriptrunner.console.IConsoleClearScreen;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;

public class ScriptExecutor implements Runnable {
    private static ICommandHistory history;
    private String text;
    private InputStream input;
    private Connection conn;
    private ScriptRunnerContext ctx;
    private int depth;
    /** folder of the running script, for @@ */
    String directory;
    private volatile boolean interrupted;
    private volatile Statement running;

    public ScriptExecutor(Connection conn) {
        this.conn = conn;
    }

    public ScriptExecutor(InputStream input, Connection conn) {
        this.input = input;
        this.conn = conn;
    }

    public ScriptExecutor(String text, Connection conn) {
        this.text = text;
        this.conn = conn;
    }

    public static void setHistory(ICommandHistory commandHistory) {
        history = commandHistory;
    }

    public static ICommandHistory getHistory() {
        return history;
    }

    public void setStmt(String text) {
        this.text = text;
        this.input = null;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    public void setOut(OutputStream out) {
        context().setOutputStreamWrapper(out);
    }

    public void setScriptRunnerContext(ScriptRunnerContext ctx) {
        this.ctx = ctx;
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        return context();
    }

    private ScriptRunnerContext context() {
        if (ctx == null)
            ctx = new ScriptRunnerContext();
        return ctx;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    /** stops the script and cancels the statement running */
    public void interrupt() {
        interrupted = true;
        Statement stmt = running;
        if (stmt != null)
            try {
                stmt.cancel();
            } catch (SQLException e) {
                // it has finished
            }
    }

    public void run() {
        ScriptRunnerContext ctx = context();
        if (conn == null)
            conn = ctx.getCurrentConnection();
        else if (ctx.getCurrentConnection() == null)
            ctx.setCurrentConnection(conn);
        String script = text;
        boolean fromFile = input != null;
        if (fromFile)
            try {
                script = SqlParserProvider.read(new InputStreamReader(input, StandardCharsets.UTF_8));
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    // read already
                }
            }
        List<SQLCommand> commands = SqlParserProvider.split(script == null ? "" : script);
        // a startup script whose first line was the login does not run that line
        if (fromFile && depth == 0 && Boolean.TRUE.equals(ctx.getProperty("SQLCLI_IGNORE_FIRST_LINE")) && !commands.isEmpty()
                && commands.get(0).line == 1)
            commands.remove(0);
        try {
            runAll(commands, fromFile);
        } finally {
            // switching substitution off holds for one run
            ctx.setSubstitutionOn(true);
        }
    }

    private void runAll(List<SQLCommand> commands, boolean fromFile) {
        for (SQLCommand cmd : commands) {
            if (interrupted || ctx.getProperty("script.runner.exit_int") != null)
                break;
            if (Boolean.TRUE.equals(cmd.getProperty("incomplete")) && !fromFile && cmd.type == StmtType.G_C_SQL) {
                ctx.putProperty("incomplete", cmd);
                break;
            }
            cmd.depth = depth;
            if (ctx.getSubstitutionOn() && !"off".equalsIgnoreCase(String.valueOf(ctx.getProperty("script.runner.define"))) && cmd.type != StmtType.G_C_COMMENT)
                cmd.sql = substitute(cmd.sqlOrig);
            long start = System.currentTimeMillis();
            try {
                execute(cmd);
            } catch (RuntimeException e) {
                cmd.fail = true;
                ctx.write(e.toString() + "\n");
            }
            cmd.timing = System.currentTimeMillis() - start;
            if (history != null)
                history.saveCommand(cmd);
            flush();
            if (cmd.fail && ctx.getProperty("script.runner.whenever.sqlerror") != null && cmd.type != StmtType.G_C_SQLPLUS)
                exit(ctx.getProperty("script.runner.whenever.sqlerror").toString());
        }
    }

    private void flush() {
        try {
            ctx.getOutputStream().flush();
        } catch (IOException e) {
            // the console has gone
        }
    }

    /** &&name, &name and &1 replaced by their DEFINE values; an undefined name stays */
    private String substitute(String text) {
        // Both &&name and &name are only replaced here: this stub never adds a name met with && to
        // the DEFINE values and never asks for an undefined one. The real script engine does both:
        // it keeps an && value as a DEFINE for later commands, and it prompts "Enter value for
        // name:" when a name has no value.
        Matcher m = Pattern.compile("&&?([A-Za-z0-9_$#]+)\\.?").matcher(text);
        StringBuilder ret = new StringBuilder();
        while (m.find()) {
            String value = ctx.getMap().get(m.group(1));
            m.appendReplacement(ret, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        return m.appendTail(ret).toString();
    }

    private void execute(SQLCommand cmd) {
        List<CommandListener> listeners = CommandRegistry.listenersFor(cmd.subType);
        for (CommandListener l : listeners) {
            Restricted r = l.getClass().getAnnotation(Restricted.class);
            if (r != null && ctx.getRestrictedLevel().getLevel() >= r.level().getLevel()
                    && CommandRegistry.listeners.getOrDefault(cmd.subType, List.of()).contains(l)) {
                ctx.write("SP2-0738: Restricted command: \"" + SqlParserProvider.word(cmd.sql, 0) + "\" not available\n");
                return;
            }
        }
        for (CommandListener l : listeners)
            l.beginEvent(conn, ctx, cmd);
        boolean handled = false;
        for (CommandListener l : listeners)
            if (!handled && l.handleEvent(conn, ctx, cmd))
                handled = true;
        if (!handled)
            builtIn(cmd);
        else
            conn = ctx.getCurrentConnection();
        for (CommandListener l : listeners)
            l.endEvent(conn, ctx, cmd);
    }

    private void builtIn(SQLCommand cmd) {
        String sql = cmd.sql, rest = sql.replaceFirst("^\\S+\\s*", "");
        switch (cmd.subType) {
        case G_S_SELECT: case G_S_WITH: case G_S_DML: case G_S_DDL: case G_S_COMMIT: case G_S_ROLLBACK: case G_S_PLSQL:
            remember(cmd);
            runSql(cmd);
            break;
        case G_S_CONNECT:
            connect(rest);
            break;
        case G_S_DISCONNECT:
            disconnect();
            break;
        case G_S_EXIT:
            exit(rest);
            break;
        case G_S_AT:
            at(sql);
            break;
        case G_S_DEFINE:
            define(rest);
            break;
        case G_S_UNDEFINE:
            for (String name : rest.split("\\s+"))
                ctx.getMap().remove(name);
            break;
        case G_S_SET:
            set(SqlParserProvider.word(sql, 1), sql.trim().split("\\s+", 3).length > 2 ? sql.trim().split("\\s+", 3)[2] : "");
            break;
        case G_S_SET_IGNORE_SETTING_MODE: case G_S_COMMENT_PLUS: case G_S_DOC_PLUS:
            break;
        case G_S_SHOW: case G_S_VERSION: case G_S_DRIVERS: case G_S_KEYMAP:
            show(cmd, SqlParserProvider.word(sql, 1));
            break;
        case G_S_SPOOL:
            spool(rest);
            break;
        case G_S_CLEAR:
            if (rest.toLowerCase().startsWith("scr") && ctx.getSQLPlusConsoleReader() instanceof IConsoleClearScreen)
                try {
                    ((IConsoleClearScreen) ctx.getSQLPlusConsoleReader()).doClearScreen(String.valueOf(ctx.getProperty("sqlcl.clear.screen")));
                } catch (IOException e) {
                    ctx.write(e.getMessage() + "\n");
                }
            else if (rest.toLowerCase().startsWith("buff") && buffer() != null)
                buffer().clear();
            break;
        case G_S_PROMPT:
            ctx.write(rest + "\n");
            break;
        case G_S_WHENEVER:
            Matcher m = Pattern.compile("(?i)sqlerror\\s+(exit|continue)\\s*(.*)").matcher(rest);
            if (m.matches())
                ctx.putProperty("script.runner.whenever.sqlerror", m.group(1).equalsIgnoreCase("exit") ? m.group(2) : null);
            break;
        case G_S_SLASH: case G_S_RUN:
            IBuffer b = buffer();
            if (b == null || b.size() == 0) {
                ctx.write("SP2-0103: Nothing in SQL buffer to run.\n");
                break;
            }
            StringBuilder text = new StringBuilder();
            for (int i = 1; i <= b.size(); i++) {
                text.append(b.getLine(i)).append('\n');
                if (cmd.subType == StmtSubType.G_S_RUN)
                    ctx.write(String.format("%3d%s %s\n", i, i == b.size() ? "*" : " ", b.getLine(i)));
            }
            List<SQLCommand> again = SqlParserProvider.split(text + (SqlParserProvider.isPlsql(text.toString()) ? "/\n" : ";\n"));
            if (!again.isEmpty()) {
                again.get(0).depth = cmd.depth;
                runSql(again.get(0));
                cmd.fail = again.get(0).fail;
            }
            break;
        case G_S_SET_UNKNOWN:
            ctx.write("SP2-0158: unknown SET option \"" + SqlParserProvider.word(sql, 1) + "\"\n");
            break;
        default:
            if (cmd.type == StmtType.G_C_SQLPLUS && !listenerFor(cmd.subType))
                ctx.write("SP2-0042: unknown command \"" + sql + "\" - rest of line ignored.\n");
        }
    }

    private static boolean listenerFor(StmtSubType subType) {
        return CommandRegistry.listeners.containsKey(subType);
    }

    private IBuffer buffer() {
        return ctx.getSQLPlusBuffer() == null ? null : ctx.getSQLPlusBuffer().getBufferSafe();
    }

    /** a SQL or PL/SQL statement becomes the SQL buffer */
    private void remember(SQLCommand cmd) {
        IBuffer b = buffer();
        if (b != null && cmd.depth == 0) {
            b.clear();
            for (String line : cmd.sqlOrig.split("\n"))
                b.add(line);
        }
    }

    private void runSql(SQLCommand cmd) {
        if (conn == null) {
            cmd.fail = true;
            ctx.write("SP2-0640: Not connected\n");
            return;
        }
        long start = System.currentTimeMillis();
        try (Statement stmt = conn.createStatement()) {
            running = stmt;
            if (stmt.execute(cmd.sql))
                printRows(stmt.getResultSet());
            else
                ctx.write("\n" + feedback(cmd, stmt.getUpdateCount()) + "\n");
            ctx.putProperty("sql.sqlcode", 0);
        } catch (SQLException e) {
            cmd.fail = true;
            ctx.putProperty("sql.sqlcode", e.getErrorCode());
            ctx.write("\nError starting at line : " + cmd.line + " in command -\n" + cmd.sql + "\nError report -\n" + e.getMessage() + "\n");
        } finally {
            running = null;
        }
        long elapsed = System.currentTimeMillis() - start;
        if (Boolean.TRUE.equals(ctx.getProperty("script.runner.timing")))
            ctx.write(String.format("\nElapsed: %02d:%02d:%02d.%03d\n", elapsed / 3600000, elapsed / 60000 % 60, elapsed / 1000 % 60, elapsed % 1000));
    }

    private String feedback(SQLCommand cmd, int count) {
        String first = SqlParserProvider.word(cmd.sql, 0);
        String rows = count == 1 ? "1 row " : count + " rows ";
        switch (first) {
        case "insert": return rows + "inserted.";
        case "update": return rows + "updated.";
        case "delete": return rows + "deleted.";
        case "merge": return rows + "merged.";
        case "commit": return "Commit complete.";
        case "rollback": return "Rollback complete.";
        case "grant": return "Grant succeeded.";
        case "revoke": return "Revoke succeeded.";
        default:
            if (cmd.type == StmtType.G_C_PLSQL)
                return "PL/SQL procedure successfully completed.";
            String[] words = cmd.sql.replace("(", " (").trim().split("\\s+");
            int i = 1;
            while (i < words.length - 1 && words[i].matches("(?i)or|replace|global|temporary|unique|force|noforce"))
                i++;
            String object = i < words.length ? words[i].substring(0, 1).toUpperCase() + words[i].substring(1).toLowerCase() : "";
            String name = i + 1 < words.length ? words[i + 1].toUpperCase() : "";
            String verb = first.endsWith("e") ? first + "d" : first.equals("drop") ? "dropped" : first + "ed";
            return object + " " + name + " " + verb + ".";
        }
    }

    /** the rows as a plain column table */
    private void printRows(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        List<String[]> rows = new ArrayList<>();
        int[] width = new int[cols];
        String[] header = new String[cols];
        for (int i = 0; i < cols; i++) {
            header[i] = md.getColumnLabel(i + 1);
            width[i] = header[i].length();
        }
        while (rows.size() < ResultSetFormatter.getMaxLines() && rs.next() && !interrupted) {
            String[] row = new String[cols];
            for (int i = 0; i < cols; i++) {
                row[i] = DataTypesUtil.stringValueChecked(rs.getObject(i + 1), conn);
                width[i] = Math.max(width[i], row[i].length());
            }
            rows.add(row);
        }
        if (rows.isEmpty()) {
            ctx.write("\nno rows selected\n");
            return;
        }
        StringBuilder out = new StringBuilder("\n");
        boolean heading = !"off".equalsIgnoreCase(String.valueOf(ctx.getProperty("script.runner.heading")));
        if (heading) {
            out.append(line(header, width));
            String[] dashes = new String[cols];
            for (int i = 0; i < cols; i++)
                dashes[i] = "-".repeat(width[i]);
            out.append(line(dashes, width));
        }
        for (String[] row : rows)
            out.append(line(row, width));
        out.append("\n").append(rows.size() == 1 ? "1 row" : rows.size() + " rows").append(" selected. \n");
        ctx.write(out.toString());
    }

    private static String line(String[] values, int[] width) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            ret.append(i > 0 ? " " : "").append(String.format("%-" + width[i] + "s", values[i]));
        return ret.toString().replaceAll("\\s+$", "") + "\n";
    }

    /** CONNECT [user[/password][@target]] [AS role]; asks for what is missing on standard input */
    private void connect(String args) {
        Matcher role = Pattern.compile("(?i)^(.*?)\\s+as\\s+(\\w+)\\s*$").matcher(args.trim());
        String asRole = null;
        if (role.matches()) {
            args = role.group(1);
            asRole = role.group(2).toUpperCase();
        }
        if (args.trim().isEmpty())
            args = ask("Enter user-name: ");
        String user = args.trim(), password = null, target = null;
        int at = user.indexOf('@');
        if (at >= 0) {
            target = user.substring(at + 1).trim();
            user = user.substring(0, at);
        }
        int slash = user.indexOf('/');
        if (slash >= 0) {
            password = user.substring(slash + 1);
            user = user.substring(0, slash);
        }
        if (password == null && System.console() != null) {
            // a terminal reads it without echo
            char[] typed = System.console().readPassword("Enter password: ");
            password = typed == null ? "" : new String(typed);
        }
        if (password == null)
            password = ask("Enter password: ");
        String url;
        try {
            url = url(target);
        } catch (SQLException e) {
            loginFailed(user, target, e);
            return;
        }
        disconnectQuietly();
        try {
            Properties info = new Properties();
            info.put("user", user);
            info.put("password", password);
            if (asRole != null)
                info.put("internal_logon", asRole.toLowerCase());
            Connection c = DriverManager.getConnection(url, info);
            c.setAutoCommit(Boolean.TRUE.equals(ctx.getProperty("script.runner.autocommit")));
            conn = c;
            ctx.setCurrentConnection(c);
            Map<String, String> map = ctx.getMap();
            map.put("_USER", user.toUpperCase());
            map.put("_CONNECT_IDENTIFIER", target == null ? "" : target);
            map.put("_PRIVILEGE", asRole == null ? "" : "AS " + asRole);
            ctx.putProperty("script.runner.connection.url", url);
            ctx.putProperty("script.runner.connection.info", info);
            ctx.write("Connected.\n");
        } catch (SQLException e) {
            loginFailed(user, url, e);
        }
    }

    private void loginFailed(String user, String url, SQLException e) {
        ctx.write("Connection failed\n  USER          = " + user + "\n  URL           = " + url + "\n  Error Message = " + e.getMessage() + "\n");
        conn = null;
        ctx.setCurrentConnection(null);
    }

    /** the JDBC URL of a connect identifier: a URL, host:port/service, or an alias of the cloud wallet or the TNS files */
    private String url(String target) throws SQLException {
        if (target == null || target.isEmpty())
            target = "localhost:1521/" + (System.getenv("ORACLE_SID") != null ? System.getenv("ORACLE_SID") : "orcl");
        if (target.startsWith("\"") && target.endsWith("\"") && target.length() > 1)
            target = target.substring(1, target.length() - 1);
        if (target.startsWith("jdbc:"))
            return target;
        if (target.contains(":") || target.contains("/") || target.startsWith("("))
            return "jdbc:oracle:thin:@" + target;
        Object wallet = ctx.getProperty("script.runner.walletarchive.zip");
        if (wallet instanceof OracleWalletArchive && ((OracleWalletArchive) wallet).getTNSNames().getTNSEntry(target) != null)
            return ((OracleWalletArchive) wallet).getTNSNames().getTNSEntry(target).getJDBCUrl();
        TCPTNSEntry entry = TNSHelper.getEntry(target);
        if (entry == null)
            throw new SQLException("ORA-12154: TNS:could not resolve the connect identifier specified", "66000", 12154);
        return entry.getJDBCUrl();
    }

    private String ask(String prompt) {
        ctx.write(prompt);
        flush();
        StringBuilder line = new StringBuilder();
        try {
            for (int c; (c = System.in.read()) >= 0 && c != '\n';)
                line.append((char) c);
        } catch (IOException e) {
            // nothing typed
        }
        return line.toString().trim();
    }

    private void disconnectQuietly() {
        if (conn != null)
            try {
                if (!conn.isClosed()) {
                    if (!conn.getAutoCommit())
                        conn.commit();
                    conn.close();
                }
            } catch (SQLException e) {
                // closed anyway
            }
        conn = null;
        ctx.setCurrentConnection(null);
    }

    private void disconnect() {
        if (conn != null)
            SQLPLUS.disconnectMessage(conn, ctx, ctx.getOutputStream());
        disconnectQuietly();
    }

    /** EXIT [SUCCESS|FAILURE|WARNING|n] [COMMIT|ROLLBACK] */
    private void exit(String args) {
        String[] words = args.trim().toUpperCase().split("\\s+");
        int code = 0;
        String last = words[words.length - 1];
        for (String w : words)
            if (w.equals("FAILURE"))
                code = 1;
            else if (w.equals("WARNING"))
                code = 2;
            else if (w.matches("-?\\d+"))
                code = Integer.parseInt(w);
            else if (w.equals("SQL.SQLCODE") && ctx.getProperty("sql.sqlcode") != null)
                code = (Integer) ctx.getProperty("sql.sqlcode");
            else if (ctx.getMap().containsKey(w) && ctx.getMap().get(w).matches("-?\\d+"))
                code = Integer.parseInt(ctx.getMap().get(w));
        boolean commit = last.equals("COMMIT") || !last.equals("ROLLBACK") && !Boolean.FALSE.equals(ctx.getProperty("script.runner.exitcommit"));
        if (conn != null)
            try {
                if (!conn.isClosed() && !conn.getAutoCommit()) {
                    if (commit)
                        conn.commit();
                    else
                        conn.rollback();
                }
            } catch (SQLException e) {
                ctx.write(e.getMessage() + "\n");
            }
        ctx.putProperty("script.runner.exit_int", code);
        ctx.setExited(true);
    }

    /** @file, @@file and START file, with arguments as &1, &2 ... */
    private void at(String sql) {
        boolean relative = sql.startsWith("@@");
        String args = sql.startsWith("@") ? sql.replaceFirst("^@@?\\s*", "") : sql.replaceFirst("^\\S+\\s*", "");
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"[^\"]*\"|'[^']*'|\\S+").matcher(args);
        while (m.find())
            words.add(m.group().replaceAll("^[\"']|[\"']$", ""));
        if (words.isEmpty()) {
            ctx.write("SP2-1506: START, @ or @@ command has no arguments\n");
            return;
        }
        File file = find(words.get(0), relative);
        if (file == null) {
            ctx.write("SP2-0310: unable to open file \"" + words.get(0) + "\"\n");
            return;
        }
        for (int i = 1; i < words.size(); i++)
            ctx.getMap().put(Integer.toString(i), words.get(i));
        try {
            ScriptExecutor nested = new ScriptExecutor(new FileInputStream(file), conn);
            nested.ctx = ctx;
            nested.depth = depth + 1;
            nested.directory = file.getAbsoluteFile().getParent();
            running = null;
            nested.run();
            conn = ctx.getCurrentConnection();
        } catch (IOException e) {
            ctx.write("SP2-0310: unable to open file \"" + words.get(0) + "\"\n");
        }
    }

    private File find(String name, boolean relative) {
        List<String> names = new ArrayList<>(List.of(name));
        if (!new File(name).getName().contains("."))
            names.add(0, name + "." + (ctx.getProperty("script.runner.file.suffix") != null ? ctx.getProperty("script.runner.file.suffix") : "sql"));
        List<String> folders = new ArrayList<>();
        if (relative && directory != null)
            folders.add(directory);
        folders.add(System.getProperty("user.dir"));
        String sqlpath = SQLPLUS.getSqlpathProvider() == null ? null : SQLPLUS.getSqlpathProvider().getSQLPATHsetting();
        if (sqlpath != null)
            folders.addAll(List.of(sqlpath.split(File.pathSeparator)));
        for (String n : names) {
            if (new File(n).isAbsolute())
                return new File(n).isFile() ? new File(n) : null;
            for (String folder : folders)
                if (new File(folder, n).isFile())
                    return new File(folder, n);
        }
        return null;
    }

    private void define(String args) {
        Matcher m = Pattern.compile("([^\\s=]+)\\s*=\\s*(.*)").matcher(args.trim());
        if (m.matches()) {
            ctx.getMap().put(m.group(1), m.group(2).trim().replaceAll("^[\"']|[\"']$", ""));
        } else if (args.trim().isEmpty()) {
            for (Map.Entry<String, String> e : ctx.getMap().entrySet())
                ctx.write("DEFINE " + e.getKey() + " = \"" + e.getValue() + "\" (CHAR)\n");
        } else if (ctx.getMap().containsKey(args.trim()))
            ctx.write("DEFINE " + args.trim() + " = \"" + ctx.getMap().get(args.trim()) + "\" (CHAR)\n");
        else
            ctx.write("SP2-0135: symbol " + args.trim() + " is UNDEFINED\n");
    }

    private void set(String name, String value) {
        String v = value.trim();
        boolean on = v.equalsIgnoreCase("on");
        switch (name) {
        case "autocommit":
            ctx.putProperty("script.runner.autocommit", on);
            if (conn != null)
                try {
                    conn.setAutoCommit(on);
                } catch (SQLException e) {
                    ctx.write(e.getMessage() + "\n");
                }
            break;
        case "timing":
            ctx.putProperty("script.runner.timing", on);
            break;
        case "sqlprompt":
            ctx.setPrompt(v.replaceAll("^[\"']|[\"']$", ""));
            break;
        default:
            ctx.putProperty("script.runner." + name, v);
        }
    }

    private void show(SQLCommand cmd, String topic) {
        IShowCommand show = ShowRegistry.get(topic);
        if (topic.equals("all")) {
            for (IShowCommand s : ShowRegistry.all())
                if (s.inShowAll() && (conn != null || !s.needsDatabase()))
                    s.handleShow(conn, ctx, cmd);
            ctx.write("autocommit " + (Boolean.TRUE.equals(ctx.getProperty("script.runner.autocommit")) ? "ON" : "OFF") + "\n");
        } else if (show != null) {
            if (show.needsDatabase() && conn == null)
                ctx.write("SP2-0640: Not connected\n");
            else
                show.handleShow(conn, ctx, cmd);
        } else if (topic.equals("user"))
            ctx.write(conn == null ? "USER is \"\"\n" : "USER is \"" + ctx.getMap().get("_USER") + "\"\n");
        else {
            // a setting a client listener keeps shows through that listener, the others as kept
            StmtSubType setting = SqlParserProvider.SET.getOrDefault(topic,
                    SqlParserProvider.IGNORED.contains(topic) ? StmtSubType.G_S_SET_IGNORE_SETTING_MODE : StmtSubType.G_S_SET_UNKNOWN);
            boolean handled = false;
            for (CommandListener l : CommandRegistry.listeners.getOrDefault(setting, List.of()))
                    handled = handled || l.handleEvent(conn, ctx, cmd);
            if (handled)
                return;
            if (topic.equals("autocommit") || ctx.getProperty("script.runner." + topic) != null)
                ctx.write(topic + " " + (topic.equals("autocommit") ? (Boolean.TRUE.equals(ctx.getProperty("script.runner.autocommit")) ? "ON" : "OFF")
                        : ctx.getProperty("script.runner." + topic)) + "\n");
            else
                ctx.write("SP2-0158: unknown SHOW option \"" + topic + "\"\n");
        }
    }

    private void spool(String args) {
        String[] words = args.trim().split("\\s+");
        try {
            if (args.trim().isEmpty())
                ctx.write(ctx.getProperty("Spool.out.buffer") != null ? "currently spooling to " + ctx.getProperty("Spool.out.buffer") + "\n"
                        : "not spooling currently\n");
            else if (words[0].equalsIgnoreCase("off"))
                ctx.stopSpool();
            else {
                String file = words[0].contains(".") ? words[0] : words[0] + ".lst";
                File f = new File(file).isAbsolute() ? new File(file) : new File(System.getProperty("user.dir"), file);
                ctx.startSpool(f.getPath(), words.length > 1 && words[1].equalsIgnoreCase("append"));
            }
        } catch (IOException e) {
            ctx.write("SP2-0606: Cannot create SPOOL file \"" + words[0] + "\"\n");
        }
    }
}
