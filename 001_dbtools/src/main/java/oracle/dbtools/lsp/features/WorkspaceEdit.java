package oracle.dbtools.lsp.features;

import java.util.Map;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

public class WorkspaceEdit implements Jsonable {
    String url;
    Map<Range, String> changes;
    public  WorkspaceEdit(String url, Map<Range, String> changes) {
        this.url = url;
        this.changes = changes;
    }
    public String toJson() {
        StringBuilder edits = new StringBuilder();
        int iter = 0;
        // The edits come out in the map's key order, and newText is escaped as a JSON string.
        for(Range r : changes.keySet()) {
            if(0 < iter++) {
                edits.append(',');
            }
            edits.append("{\"range\":"+r.toJson()+",\"newText\":\""+Util.sugarcoatText(changes.get(r))+"\"}");
        }
        // A null version tells the client the edit does not depend on a particular document
        // version.
        return "{\"documentChanges\":[{\"textDocument\":{\"uri\":\""+url+"\",\"version\":null},\"edits\":["+edits+"]}]}";
    }
}
