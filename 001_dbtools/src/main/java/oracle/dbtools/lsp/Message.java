package oracle.dbtools.lsp;

import oracle.dbtools.parser.json.NamedValue;

/**
 * One JSON-RPC message from the client: a request or notification (method set), a response to a
 * server request (result set) or an error response.
 */
public class Message {
	String jsonrpc;
	String method;
	NamedValue params;
	NamedValue result;
	int id = -1;
	String error;

	/** Requests, notifications and error responses are queued; plain responses are not. */
	boolean isProcessable() {
		return method != null || error != null;
	}

	public String toString() {
		return jsonrpc;
	}
}
