/*
 * Exercises the language server end to end through LspClient, which talks JSON-RPC with
 * Content-Length framing to a real LSP instance over a loopback socket. Most tests open documents
 * with didOpen, wait for their publishDiagnostics, then send requests and check fragments of the
 * raw JSON replies. Those assertions therefore depend on the server's exact spacing and field
 * order. Server state is checked directly through the LanguageServer that LspClient captures. The
 * WebSocket test instead does the upgrade handshake and framing by hand on a fresh connection.
 */
package oracle.dbtools.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageServerTest {
	static final String PLSQL = "create or replace procedure raise_sal(p_id in number, p_pct number) is\n"
			+ "  v_sal number := 0;\n"
			+ "begin\n"
			+ "  v_sal := p_pct + 1;\n"
			+ "  update emp set sal = v_sal where id = p_id;\n"
			+ "end raise_sal;\n"
			+ "/\n";

	@Test
	void initializeAdvertisesFeaturesAndUnknownMethodIsAnError() throws Exception {
		try (LspClient client = new LspClient()) {
			String init = client.request("initialize", "{\"rootUri\":\"file:///ws\",\"capabilities\":{}}");
			for (String feature : new String[] { "\"textDocumentSync\":1", "documentSymbolProvider", "foldingRangeProvider",
					"\"tokenTypes\":[\"namespace\"", "definitionProvider", "renameProvider", "codeLensProvider", "executeCommandProvider" }) {
				assertTrue(init.contains(feature), feature);
			}
			// Completion and hover must not be advertised, yet a hover request is still answered,
			// with a null result.
			assertFalse(init.contains("completionProvider") || init.contains("hoverProvider"));
			// The rootUri given to initialize is kept as the server's dictionaryUri.
			assertEquals("file:///ws", client.server.dictionaryUri);
			assertTrue(client.request("textDocument/hover", LspClient.at("file:///ws/a.sql", 0, 0)).endsWith("\"result\":null}"));
			// An unknown method gets a null result and also a window/showMessage notification,
			// which await finds among the received messages.
			assertTrue(client.request("no/such", "{}").endsWith("\"result\":null}"));
			client.await("window/showMessage", "Unrecognized method no/such");
			// a message that is no JSON is dropped, and the server goes on
			client.send("{\"jsonrpc\":");
			// Getting this reply shows the truncated message did not stop the server's read loop.
			assertTrue(client.request("shutdown", "null").endsWith("\"result\":null}"));
		}
	}

	@Test
	void diagnosticsFollowOpenAndChange() throws Exception {
		try (LspClient client = new LspClient()) {
			String uri = "file:///ws/d.sql";
			assertTrue(client.open("file:///ws/blank.sql", " \n").contains("\"diagnostics\":[]"));
			assertTrue(client.open(uri, "select 1 from dual;\n").contains("\"diagnostics\":[]"));
			// Clearing drops the notifications from the two opens, so the await below can only
			// match the one caused by didChange.
			client.received.clear();
			client.notify("textDocument/didChange", "{\"textDocument\":{\"uri\":\"" + uri + "\",\"version\":2},"
					+ "\"contentChanges\":[{\"text\":\"select 1 from dual;\\ninsert into t values (1;\\n\"}]}");
			String diagnostics = client.await("publishDiagnostics");
			assertTrue(diagnostics.contains("\"start\": { \"line\": 1, \"character\": 23 }"), diagnostics);
			assertTrue(diagnostics.contains("line 2, column 24: unexpected \\\";\\\""), diagnostics);
		}
	}

	@Test
	void outlineFoldingAndSemanticTokens() throws Exception {
		try (LspClient client = new LspClient()) {
			String uri = "file:///ws/p.sql";
			client.open(uri, "select a from t;\n" + PLSQL);
			String symbols = client.request("textDocument/documentSymbol", LspClient.doc(uri));
			for (String name : new String[] { "\"select\"", "\"create\"", "\"procedure raise_sal\"", "\"p_id in\"", "\"p_pct number\"", "\"v_sal number\"" }) {
				assertTrue(symbols.contains(name), name);
			}
			String folds = client.request("textDocument/foldingRange", LspClient.doc(uri));
			assertTrue(folds.contains("{ \"startLine\": 1, \"endLine\": 7 }"), folds);
			String tokens = client.request("textDocument/semanticTokens/full", LspClient.doc(uri));
			// select keyword, a variable, from keyword, t variable, ';' operator
			assertTrue(tokens.contains("{ \"data\": [ 0,0,6,15,0, 0,7,1,8,0, 0,2,4,15,0, 0,5,1,8,0, 0,1,1,20,7"), tokens);
		}
	}

	@Test
	void codeLensesReachTheirCommands() throws Exception {
		try (LspClient client = new LspClient()) {
			String uri = "file:///ws/l.sql";
			client.open(uri, "connect hr/hr@\"jdbc:oracle:thin:@localhost:1521/orcl\"\nselect * from emp;\ninsert into emp values (1);\n"
					+ "exec p(1)\nset autocommit on\nset grid html\n");
			String lenses = client.request("textDocument/codeLens", LspClient.doc(uri));
			// Each title is kept and every other character becomes "|". Runs of "|" then collapse,
			// leaving the titles in document order between single bars.
			String titles = lenses.replaceAll("\"title\": \"([^\"]*)\"|.", "$1|").replaceAll("\\|+", "|");
			assertEquals("|Run script|Establish Connection|Close Connection|Query:|Execute statement:|Execute statement:"
					+ "|Switch Autocommit mode|Switch Grid rendering mode|", titles);
			// The second argument indexes the lenses in the order above, so 3 is the fourth title,
			// "Query:".
			String resolved = client.request("codeLens/resolve", "{\"range\":{},\"command\":{\"title\":\"x\",\"command\":\"dbtools.codeLens\","
					+ "\"arguments\":[\"" + uri + "\",\"3\"]}}");
			assertTrue(resolved.contains("\"title\": \"Query:\""), resolved);
			// Index 7 is "Switch Grid rendering mode", and running it leaves the server with an
			// HtmlRenderer.
			assertTrue(client.request("workspace/executeCommand", "{\"command\":\"dbtools.codeLens\",\"arguments\":[\"" + uri + "\",\"7\"]}")
					.endsWith("\"result\":\"OK\"}"));
			assertInstanceOf(HtmlRenderer.class, client.server.getRenderer());
			// An index past the last lens yields a "No such command" message instead.
			client.request("workspace/executeCommand", "{\"command\":\"dbtools.codeLens\",\"arguments\":[\"" + uri + "\",\"99\"]}");
			client.await("window/showMessage", "No such command");
		}
	}

	@Test
	void definitionAndRenameOfPlsqlVariable() throws Exception {
		try (LspClient client = new LspClient()) {
			String uri = "file:///ws/r.sql";
			client.open(uri, PLSQL);
			String definition = client.request("textDocument/definition", LspClient.at(uri, 4, 23));
			assertTrue(definition.contains("\"uri\": \"file:///ws/r.sql\", \"range\": { \"start\": { \"line\": 1, \"character\": 2 }"), definition);
			// The new name is "v new" in double quotes, escaped once for JSON and once for Java.
			// It is added to the position params by replacing their closing brace.
			String edit = client.request("textDocument/rename", LspClient.at(uri, 3, 2).replaceFirst("}$", ",\"newName\":\"\\\\\"v new\\\\\"\"}"));
			// Splitting gives one more piece than there are matches, so this counts three edits:
			// the declaration, the assignment and the read.
			assertEquals(3, edit.split("\"newText\":\"\\\\\"v new\\\\\"\"").length - 1, edit);
			assertTrue(edit.contains("{\"range\":{ \"start\": { \"line\": 4, \"character\": 23 }"), edit);
			assertTrue(client.request("textDocument/definition", LspClient.at(uri, 4, 9)).endsWith("\"result\":null}"));
		}
	}

	@Test
	void arboriAndDictionaryDocuments() throws Exception {
		try (LspClient client = new LspClient()) {
			// Documents are told apart by extension. The .arbori file gets connection and query
			// lenses and an outline naming its "tables" query. The .dict file gets tree-node
			// lenses and an outline of its + and - headings with their items.
			client.open("file:///ws/q.arbori", "connect \"q.sql\"\ntables: [t) table_name;\ntables -> { print(t); }\n");
			String lenses = client.request("textDocument/codeLens", LspClient.doc("file:///ws/q.arbori"));
			assertTrue(lenses.matches("(?s).*Establish Connection.*Query:.*"), lenses);
			assertTrue(client.request("textDocument/documentSymbol", LspClient.doc("file:///ws/q.arbori")).contains("\"tables\""));
			client.open("file:///ws/dbobjects.dict", "connect hr@\"jdbc:oracle:thin:@h:1521/orcl\"\n\n+ Tables: \n    - EMP\n- Views: \n");
			String dict = client.request("textDocument/codeLens", LspClient.doc("file:///ws/dbobjects.dict"));
			assertTrue(dict.matches("(?s).*Refresh tree node.*Expand tree node.*"), dict);
			String outline = client.request("textDocument/documentSymbol", LspClient.doc("file:///ws/dbobjects.dict"));
			assertTrue(outline.matches("(?s).*\"Tables\".*\"EMP\".*\"Views\".*"), outline);
		}
	}

	@Test
	void webSocketUpgradePingAndClose() throws Exception {
		// The first client is shut down and closed only so that listen can start a second server
		// with no client attached.
		LspClient client = new LspClient();
		client.request("shutdown", "null");
		client.close();
		ServerSocket listener = client.listen();
		try (Socket socket = new Socket(listener.getInetAddress(), listener.getLocalPort())) {
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			out.write(("GET / HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(LSP.UTF_8));
			// The reply is read as exactly 129 bytes, so this relies on the server's handshake
			// header having that length.
			String handshake = new String(in.readNBytes(129), LSP.UTF_8);
			// The accept value is derived from the Sec-WebSocket-Key as the WebSocket standard
			// prescribes.
			assertTrue(handshake.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="), handshake);
			out.write(frame(1, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"shutdown\",\"params\":null}"));
			// 0x81 is a final text frame. Server frames are unmasked, so the next byte is the
			// payload length, which holds here because each reply is under 126 bytes.
			assertEquals(0x81, in.read());
			assertEquals("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":null}", new String(in.readNBytes(in.read()), LSP.UTF_8));
			// Opcode 9 is a ping, which must come back as a pong (0x8A) with the same payload.
			out.write(frame(9, "hi"));
			assertEquals(0x8A, in.read());
			assertEquals("hi", new String(in.readNBytes(in.read()), LSP.UTF_8));
			// Opcode 8 is a close frame; the server ends the connection, so the next read reaches
			// end of stream.
			out.write(frame(8, ""));
			assertEquals(-1, in.read());
		}
	}

	/**
	 * Builds one final client frame, masked as clients must be, with the key 1,2,3,4 XORed over
	 * the payload in turn. The length shares the second byte with the mask bit, so payloads must
	 * be under 126 bytes.
	 */
	private static byte[] frame(int opcode, String text) {
		byte[] payload = text.getBytes(LSP.UTF_8);
		byte[] mask = { 1, 2, 3, 4 };
		byte[] ret = new byte[6 + payload.length];
		ret[0] = (byte) (0x80 | opcode);
		ret[1] = (byte) (0x80 | payload.length);
		System.arraycopy(mask, 0, ret, 2, 4);
		for (int i = 0; i < payload.length; i++) {
			ret[6 + i] = (byte) (payload[i] ^ mask[i % 4]);
		}
		return ret;
	}

	@Test
	void initScriptRunsWithServerBound(@TempDir Path dir) throws Exception {
		Path script = Files.writeString(dir.resolve("start.js"), "server.dictionaryUri = 'file:///from/init';");
		// The property names a script the LSP runs with its LanguageServer bound as server. The
		// finally clears it so later tests start without the script.
		System.setProperty("dbtools.lsp.init", script.toString());
		try (LspClient client = new LspClient()) {
			// Waiting for this reply ensures the server has been set up before dictionaryUri is
			// read.
			client.request("shutdown", "null");
			assertEquals("file:///from/init", client.server.dictionaryUri);
		} finally {
			System.clearProperty("dbtools.lsp.init");
		}
	}
}
