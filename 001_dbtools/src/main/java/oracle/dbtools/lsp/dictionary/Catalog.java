/*
 * Registry variant whose connection is a BackgroundParser rather than a database link:
 * setConnection casts the object and ignores the name, getConnString reports that parser's docUrl,
 * and closing only drops the reference and clears symbols.
 */
package oracle.dbtools.lsp.dictionary;

import oracle.dbtools.lsp.BackgroundParser;

public class Catalog extends Registry {
    private BackgroundParser connection;

    public Catalog(BackgroundParser parser) {
        super(parser);
    }

    public void setConnection(String notUsed, Object connection) {
        // Any other object type makes this cast throw ClassCastException.
        this.connection = (BackgroundParser) connection;
    }

    public Object getConnection() {
        return connection;
    }

    public void closeConnection() {
        dissociateConnection();
    }

    public void dissociateConnection() {
        connection = null;
        cleanSymbols();
    }

    public String getConnString() {
        if (null == connection)
            return null;
        return connection.docUrl;
    }

    @Override
    public void copyConnection(Registry src) {
        connection = (BackgroundParser) src.getConnection();
    }
}
