/*
 * Serializes a color presentation as JSON with a label and a textEdit field fixed to false.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

public class ColorPresentation implements Jsonable {
    String label = null;
    
    public  ColorPresentation( String label) {
        this.label = label;
    }

    public String toJson() {
        // The label is inserted without escaping.
        return "{ \"label\": \"" + label + "\", \"textEdit\": false }";
    }
}
