package oracle.dbtools.lsp;

import oracle.dbtools.lsp.features.Diagnostic;

/**
 * Diagnostics of one document; the uri comes quoted.
 */
public class PublishDiagnosticsParams implements Jsonable {
	String uri;
	Diagnostic[] diagnostics;

	public PublishDiagnosticsParams(String uri, Diagnostic diagnostic) {
		this(uri, new Diagnostic[] { diagnostic });
	}

	public PublishDiagnosticsParams(String uri, Diagnostic[] diagnostics) {
		this.uri = uri;
		this.diagnostics = diagnostics;
	}

	public String toJson() {
		StringBuilder ret = new StringBuilder("{\"uri\":" + uri + ",\"diagnostics\":[");
		for (int i = 0; i < diagnostics.length; i++) {
			if (0 < i) {
				ret.append(',');
			}
			ret.append(diagnostics[i].toJson());
		}
		return ret.append("]}").toString();
	}
}
