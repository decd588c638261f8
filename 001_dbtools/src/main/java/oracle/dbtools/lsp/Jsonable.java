package oracle.dbtools.lsp;

/**
 * Anything sent to the client as JSON.
 */
public interface Jsonable {
	public String toJson();
}
