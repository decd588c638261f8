package oracle.dbtools.lsp.features;

import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * Outline entry with its nested entries.
 */
public class DocumentSymbol implements Jsonable {
    public enum SymbolKind {
        File(1), Module(2), Namespace(3), Package(4), Class(5), Method(6), Property(7), Field(8), Constructor(9), Enum(10),
        Interface(11), Function(12), Variable(13);

        private final int value;

        SymbolKind(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    String name;
    Range range;
    int kind;
    List<DocumentSymbol> children = new LinkedList<>();

    public DocumentSymbol(String name, Range range, int kind) {
        this.name = name;
        this.range = range;
        this.kind = kind;
    }

    public void addChildren(List<DocumentSymbol> symbols) {
        children.addAll(symbols);
    }

    public String toJson() {
        StringBuilder kids = new StringBuilder();
        for (DocumentSymbol child : children) {
            if (0 < kids.length()) {
                kids.append(',');
            }
            kids.append(child.toJson());
        }
        return "{ \"name\": \"" + Util.sugarcoatText(name) + "\", \"kind\": " + kind + ", \"range\": " + range.toJson()
                + ", \"selectionRange\": " + range.toJson() + ", \"children\": [" + kids + "] }";
    }
}
