/*
 * Registry backed by a JDBC Connection, used to resolve object names found by the parser against
 * the database dictionary views. Symbols recorded from parse nodes carry a schema and candidate
 * object types; getObject turns them into an all_objects query, and query() runs it, trying DBA_
 * views before falling back to the ALL_ text. queryObjectDefinition fetches DDL through
 * DBMS_METADATA. Static helpers convert between a connection string and the folder name used to
 * store dictionary files, and list the object-type headings of the dictionary skeletons.
 */
package oracle.dbtools.lsp.dictionary;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.util.Service;

public class Dictionary extends Registry {
    private Connection connection;
    private String connDirName;
    private String schema;

    /**
     * Caches the session schema on first success; with no connection or a failing call it returns
     * "N/A" without caching, so a later call retries.
     */
    public String getSchema() {
        if (null != schema)
            return schema;
        if (null != connection)
            try {
                schema = connection.getSchema();
                return schema;
            } catch (SQLException e) {
                return "N/A";
            }
        return "N/A";
    }

    public Dictionary(BackgroundParser parser) {
        super(parser);
    }

    public void setConnection(String connDirName, Object connection) {
        this.connection = (Connection) connection;
        this.connDirName = connDirName;
    }

    @Override
    public void copyConnection(Registry src) {
        Dictionary source = (Dictionary) src;
        connection = source.connection;
        connDirName = source.connDirName;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Close failures, including a null connection, are swallowed so that the dissociation below
     * always runs.
     */
    public void closeConnection() {
        try {
            connection.close();
        } catch (Exception e) {
            ;
        }
        dissociateConnection();
    }

    public void dissociateConnection() {
        connection = null;
        connDirName = null;
        cleanSymbols();
    }

    public String getConnString() {
        return connDirName;
    }

    /*
     * symbol of declared object name
     */
    public void recordSymbol(ParseNode symbol, String type, int declaration, BackgroundParser parser) {
        if (null == this.parser)
            this.parser = parser;
        assert this.parser == parser;
        // Unlike the base Registry, the token text goes through Service.handleMixedCase before
        // being stored.
        getSymbols().put(symbol.from, new SymbolContext(symbol.from, Service.handleMixedCase(parser.src.get(symbol.from).content), type, declaration));
    }

    /*
     * symbol of reference object name
     */
    public void recordSymbol(ParseNode symbol, ParseNode type, BackgroundParser parser) {
        // Defaults to the session schema; when the type node has a grandparent that is not an
        // other_datatypes_node, that grandparent's first token is taken as the owning schema.
        String schema = getSchema();
        List<LexerToken> src = parser.src;
        if (null != type.parent() && null != type.parent().parent()) {
            ParseNode grandParent = type.parent().parent();
            if (!grandParent.contains("other_datatypes_node")) {
                schema = src.get(grandParent.from).content;
            }
        }
        // The token right after the type node's start holds the plural heading word, which is
        // converted to the singular object type.
        String typeName = plural2single(src.get(type.from + 1).content);
        getSymbols().put(symbol.from,
                new SymbolContext(symbol.from, Service.handleMixedCase(src.get(symbol.from).content), new String[] { typeName }, schema));
    }

    /**
     * Turns a plural type word into the upper-cased singular, e.g. "tables" becomes "TABLE" and
     * "INDEXES" becomes "INDEX"; an empty string makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    public static String plural2single(String typeName) {
        if ("INDEXES".equalsIgnoreCase(typeName))
            return "INDEX";
        if ("DICTIONARIES".equalsIgnoreCase(typeName))
            return "DICTIONARY";
        return typeName.substring(0, typeName.length() - 1).toUpperCase();
    }

    /*
     * symbol of reference object name
     */
    @Override
    public void recordSymbol(ParseNode symbol, String[] types, BackgroundParser parser) {
        String schema = getSchema();
        List<LexerToken> src = parser.src;
        getSymbols().put(symbol.from, new SymbolContext(symbol.from, Service.handleMixedCase(src.get(symbol.from).content), types, schema));
    }

    /**
     * Runs DBMS_METADATA.GET_DDL with bound parameters and returns the DDL text, or null when no
     * row or no text comes back; statement and result set are closed in the finally block, with
     * close errors ignored.
     */
    public String queryObjectDefinition(Item obj) throws SQLException, IOException {
        String definitionQuery = "select DBMS_METADATA.GET_DDL(?,?,?) FROM dual\n";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(definitionQuery);
            stmt.setString(1, obj.type);
            stmt.setString(2, obj.name);
            // A missing owner falls back to getSchema(), which may be "N/A" when the schema cannot
            // be read.
            stmt.setString(3, obj.owner == null ? getSchema() : obj.owner);
            rs = stmt.executeQuery();
            StringBuilder content = new StringBuilder();
            if (rs.next()) {
                Clob clob = rs.getClob(1);
                // Reads the CLOB one char at a time; an empty result or no row yields null rather
                // than an empty string. The stream is closed and the CLOB freed after reading.
                try (Reader r = clob.getCharacterStream()) {
                    for (int i; (i = r.read()) != -1;) {
                        content.append((char) i);
                    }
                } finally {
                    clob.free();
                }
            }
            if (0 == content.length())
                return null;
            return content.toString();
        } finally {
            if (null != rs)
                try {
                    rs.close();
                } catch (SQLException e) {
                    ;
                }
            if (null != stmt)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    ;
                }
        }
    }

    @Override
    public Item getObject(String schema, String type, String name) throws SQLException {
        return getObject(schema, new String[] { type }, name);
    }

    @Override
    public Item getObject(SymbolContext symbol) throws SQLException {
        // Writes the resolved type and owner back into the symbol, so a later lookup of the same
        // symbol queries a single type in a known schema.
        Item ret = getObject(symbol.owner, symbol.types, symbol.name);
        if (null != ret) {
            // cache once
            symbol.types = new String[] { ret.type };
            symbol.owner = ret.owner;
        }
        return ret;
    }

    /*
     * escapes single quotes for use inside a SQL string literal; null stays null
     */
    private static String literal(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds an all_objects lookup for the name in the given schema plus SYS and SYSTEM,
     * optionally restricted by type, and returns the highest-ranked match by Item ordering, or
     * null if none; throws SQLWarning when not connected.
     */
    public Item getObject(String schema, String[] types, String oName) throws SQLException {
        if (null == connection) {
            throw new SQLWarning("Not connected");
        }
        // Values are pasted into the SQL text, so literal() doubles embedded single quotes to keep
        // them inside the quoted strings.
        String owner = literal(Service.handleMixedCase(schema));
        String name = literal(Service.handleMixedCase(oName));
        String typePredicate = "";
        // One non-null type gives an equality test; an empty array or a single null entry gives no
        // type filter at all.
        if (types.length == 1 && types[0] != null)
            typePredicate = "and object_type ='" + literal(types[0]) + "'";
        // Several types become an IN list, e.g. {"TABLE","VIEW"} gives "and object_type in
        // ('TABLE','VIEW')".
        if (1 < types.length) {
            StringBuilder list = new StringBuilder("'" + literal(types[0]) + "'");
            for (int i = 1; i < types.length; i++) {
                list.append(",'");
                list.append(literal(types[i]));
                list.append("'");
            }
            typePredicate = "and object_type in (" + list.toString() + ")";
        }
        String query = "select owner,object_type, object_name from all_objects \n" + //
                "where object_name = '" + name + "' and owner in ('" + owner + "','SYS', 'SYSTEM')\n" + typePredicate;
        LinkedList<Item> ret = query(query);
        // Item.compareTo ranks by object type, so a synonym wins over a table, a table over a
        // view, and unknown types come last.
        Collections.sort(ret);
        return 0 <ret.size() ? ret.getFirst() : null;
    }

    /**
     * Without a connection this returns an empty list rather than throwing, unlike getObject.
     */
    public LinkedList<Item> query(String query) throws SQLException {
        if (null == connection) {
            return new LinkedList<Item>();
        }
        return query(query, connection);
    }

    /**
     * The query must return OWNER, OBJECT_TYPE and OBJECT_NAME columns; each row becomes an Item.
     */
    public static LinkedList<Item> query(String query, Connection conn) throws SQLException {
        LinkedList<Item> ret = new LinkedList<Item>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Tries the DBA_ views first for wider visibility; on SQLException, e.g. missing
            // privilege, the original ALL_ query is run instead. Quoted literals, such as the name
            // of an ALL_ view looked up, are left as they are.
            String outsideLiterals = "(?=(?:[^']*'[^']*')*[^']*\\z)";
            // The lookahead only matches when an even number of quotes follows, so in "from
            // all_objects where object_name = 'ALL_X'" only the view name becomes Dba_objects and
            // the literal stays as written.
            String dbaVersion = query.replaceAll("all_" + outsideLiterals, "Dba_");
            dbaVersion = dbaVersion.replaceAll("ALL_" + outsideLiterals, "Dba_");
            stmt = conn.prepareStatement(dbaVersion);
            rs = stmt.executeQuery();
            // The counter is tested after rs.next(), so at most 10000 rows are added; the 10001st
            // row is fetched but stops the loop.
            for (int cnt = 0; rs.next() && cnt++ < 10000;) {
                Item o = new Item(rs.getString("OBJECT_NAME"), rs.getString("OBJECT_TYPE"), rs.getString("OWNER"));
                ret.add(o);
            }
            return ret;
        } catch (SQLException e) {
            // The DBA statement is closed before the ALL_ query is prepared; an exception from
            // this retry propagates to the caller.
            try {
                if (null != rs)
                    try {
                        rs.close();
                    } catch (SQLException e1) {
                        ;
                    }
                if (null != stmt)
                    try {
                        stmt.close();
                    } catch (SQLException e1) {
                        ;
                    }
                stmt = conn.prepareStatement(query);
                rs = stmt.executeQuery();
                for (int cnt = 0; rs.next() && cnt++ < 10000;) {
                    Item o = new Item(rs.getString("OBJECT_NAME"), rs.getString("OBJECT_TYPE"), rs.getString("OWNER"));
                    ret.add(o);
                }
                return ret;
            } finally {
                if (null != rs)
                    try {
                        rs.close();
                        // Nulling the handles keeps the outer finally from closing them a second
                        // time.
                        rs = null;
                    } catch (SQLException e1) {
                        ;
                    }
                if (null != stmt)
                    try {
                        stmt.close();
                        stmt = null;
                    } catch (SQLException e1) {
                        ;
                    }
            }
        } finally {
            if (null != rs)
                try {
                    rs.close();
                } catch (SQLException e) {
                    ;
                }
            if (null != stmt)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    ;
                }
        }
    }

    /**
     * Inserts 4*level characters of padding from Service.padln before every hyphen in the input,
     * not only the leading list markers.
     */
    public static String indent(String input, int level) {
        String pad = Service.padln("", 4 * level);
        return input.replace("-", pad + "-");
    }

    public static String connCmdArg(String conn, String user, String pwd) {
        if (conn.startsWith("\"")) {
            conn = conn.substring(1, conn.length() - 1);
        }
        return user.toLowerCase() + "@\"" + conn.toLowerCase() + "\"";
    }

    public static String connAlias(String conn, String user, String pwd) {
        return conn2dirName(connCmdArg(conn, user, pwd));
    }

    public static String dictFolder = "Dictionary";
    public static String fileExt = "dict";

    final static String AT = " ";
    final static String JDBC_PREFIX = "\"jdbc:oracle:thin:@";

    private static String conn2dirName(String input) {
        // strip trailing double quote
        input = input.substring(0, input.length() - 1);
        input = input.replace(JDBC_PREFIX, "~");
        input = input.replace("@", AT);
        input = input.replace(":", "_");
        input = input.replace("/", "_");
        return input;
    }

    public static String dirName2conn(String input) {
        input = input.replace("~", JDBC_PREFIX);
        input = input.replace(AT, "@");
        int i = input.indexOf('_');
        input = input.substring(0, i) + ':' + input.substring(i + 1);
        input = input.replace("_", "/");
        return input + "\"";
    }

    private static String dirName(String connStr) {
        return dictFolder + '/' + conn2dirName(connStr);
    }

    public static String dirName(String conn, String user, String pwd) {
        return dirName(connCmdArg(conn, user, pwd));
    }

    /**
     * Uses the directory name stored by setConnection, and is cleared by dissociateConnection.
     */
    public String dirName() {
        return dictFolder + '/' + connDirName;
    }

    /**
     * Heading lines of a dictionary file; allDatatypes reads the type names back out of these and
     * the nonessential list.
     */
    public static String dictionaryScheleton = "\n" + "- Tables: \n\n" + "- Views: \n\n" + "- Packages: \n\n" + "- Procedures: \n\n" //
            + "- Functions: \n\n" + "- Triggers: \n\n" + "- Other Datatypes: \n\n" + "- Other Users: \n\n";

    public static String nonessentialScheleton = "\n" + "- Indexes: \n\n" + "- Materialized Views: \n\n" + "- Materialized View Logs: \n\n" //
            + "- Operators: \n\n" + "- Types: \n\n" + "- Queues: \n\n" + "- Queue Tables: \n\n" //
            + "- Sequences: \n\n" + "- Synonyms: \n\n" + "- Public Synonyms: \n\n" + "- Database Links: \n\n" //
            + "- Directories: \n\n" + "- Editions: \n\n";

    /**
     * Collects every token that follows a "-" token, with its last character cut off and
     * upper-cased, in heading order across both skeletons.
     */
    public static List<String> allDatatypes() {
        List<String> ret = new LinkedList<String>();
        List<LexerToken> src = LexerToken.parse(dictionaryScheleton + nonessentialScheleton);
        String prior = "";
        for (LexerToken current : src) {
            if ("-".equals(prior)) {
                ret.add(current.content.substring(0, current.content.length() - 1).toUpperCase());
            }
            prior = current.content;
        }
        return ret;
    }
}
