package oracle.dbtools.lsp.dictionary;

/**
 * A name recorded at a token: a declared symbol (declaration is the token index of its
 * declaration) or a reference to a database object (declaration -1, looked up by types and owner).
 */
public class SymbolContext {
    public int from;
    public String name;
    public String type;
    public int declaration = -1;
    public String[] types;
    public String owner;

    public SymbolContext(int from, String name, String type, int declaration) {
        this.from = from;
        this.name = name;
        this.type = type;
        this.declaration = declaration;
    }

    public SymbolContext(int from, String name, String[] types, String owner) {
        this.from = from;
        this.name = name;
        this.types = types;
        this.owner = owner;
    }
}
