/*
 * Abstract base that keeps the symbols recorded from a parse, keyed by the start token index of
 * each symbol node, and binds to the first BackgroundParser it sees. Subclasses define what the
 * connection is and how it is copied, closed or dissociated; the getObject lookups return null
 * unless a subclass overrides them.
 */
package oracle.dbtools.lsp.dictionary;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.parser.ParseNode;

/*
 * Registry stores SQL Symbols used in In-memory model
 */
public abstract class Registry {
    protected BackgroundParser parser;

    public Registry(BackgroundParser parser) {
        this.parser = parser;
    }

    /**
     * Keyed by token index, so recording a second symbol at the same start replaces the first.
     */
    protected Map<Integer, SymbolContext> symbols = new HashMap<Integer, SymbolContext>();

    /**
     * Adopts the caller's parser on first use; later calls must pass the same parser, checked only
     * when assertions are enabled.
     */
    public void recordSymbol(ParseNode symbol, String type, int declaration, BackgroundParser parser) {
        if (null == this.parser)
            this.parser = parser;
        assert this.parser == parser;
        getSymbols().put(symbol.from, new SymbolContext(symbol.from, parser.src.get(symbol.from).content, type, declaration));
    }

    public SymbolContext getSymbol(int from) {
        return getSymbols().get(from);
    }

    public void cleanSymbols() {
        // Replaces the map instead of clearing it, so a map obtained earlier from getSymbols keeps
        // its old entries.
        symbols = new HashMap<Integer, SymbolContext>();
    }

    /**
     * The base version records nothing; it only binds the parser, leaving symbol storage to
     * subclasses.
     */
    public void recordSymbol(ParseNode symbol, ParseNode type, BackgroundParser parser) {
        if (null == this.parser)
            this.parser = parser;
        assert this.parser == parser;
    }

    public void recordSymbol(ParseNode symbol, String[] types, BackgroundParser parser) {
        if (null == this.parser)
            this.parser = parser;
        assert this.parser == parser;

    }

    public abstract String getConnString();

    public abstract Object getConnection();

    public abstract void closeConnection();

    public abstract void dissociateConnection();

    public abstract void setConnection(String connDirName, Object connection);

    public abstract void copyConnection(Registry src);

    /**
     * Passes a placeholder name, which Catalog ignores but Dictionary stores as its directory
     * name.
     */
    public void setConnection(Object connection) {
        setConnection("Not used", connection);
    }

    public Item getObject(String schema, String type, String name) throws SQLException {
        return null;
    }

    public Item getObject(SymbolContext symbol) throws SQLException {
        return null;
    }

    public Item getObject(String schema, String[] types, String oName) throws SQLException {
        return null;
    }

    public Map<Integer, SymbolContext> getSymbols() {
        return symbols;
    }
}
