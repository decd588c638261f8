/*
 * Serializes a titled code action and its workspace edit into a JSON object by string
 * concatenation.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

public class CodeAction implements Jsonable {
    String title = null;
    WorkspaceEdit edit = null;
    
    public  CodeAction( String title, WorkspaceEdit edit ) {
        this.title = title;
        this.edit = edit;
    }

    public String toJson() {
        String sugarcoatedTitle = Util.sugarcoatText( title );
        // The edit must be non-null, because its own JSON is embedded unquoted as a nested object.
        return "{ \"title\": \"" + sugarcoatedTitle + "\", \"edit\": " + edit.toJson() + " }";
    }
}
