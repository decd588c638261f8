/* Stand-in for the maker's JSON library: an error for the client, written as window/showMessage params. */
package oracle.dbtools.parser.json;

import oracle.dbtools.lsp.Jsonable;

public class ResponseError implements Jsonable {
    public int code;
    /** already escaped for a JSON string */
    public String message;
    public Object data;

    public ResponseError(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String toJson() {
        return "{\"type\":1,\"message\":\"" + message + "\"}";
    }
}
