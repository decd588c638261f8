/*
 * Acts as the client side of an LSP session for tests. listen starts a server thread that accepts
 * one loopback connection, runs LSP.connect on it and captures the LanguageServer it creates. A
 * daemon reader thread parses framed messages into received. The test thread sends with send,
 * request and notify, then polls received with await. Because await searches everything received
 * so far, callers clear received whenever an older message could match.
 */
package oracle.dbtools.lsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.parser.json.Util;

/**
 * Drives LSP.connect over a loopback socket as a client would, answering the server's
 * workspace/applyEdit requests with {"applied":true}.
 */
class LspClient implements AutoCloseable {
	/**
	 * The reader thread appends while the test thread iterates in await, hence a copy-on-write
	 * list.
	 */
	final List<String> received = new CopyOnWriteArrayList<>();
	/**
	 * Set on the server thread inside initServer and read by tests, so volatile.
	 */
	volatile LanguageServer server;
	final Socket socket;
	private final OutputStream out;
	/**
	 * Each request takes a fresh id, so await matches only that request's response.
	 */
	private int nextId = 1000;

	/** a port serving one connection with a new LSP */
	ServerSocket listen() throws IOException {
		// Port 0 picks a free port, and the backlog of 1 fits the one connection accepted.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread serverThread = new Thread(() -> {
			try (Socket connection = listener.accept()) {
				// Overriding initServer is how the test gets hold of the server the LSP builds.
				new LSP() {
					protected LanguageServer initServer() {
						server = super.initServer();
						return server;
					}
				}.connect(connection.getInputStream(), connection.getOutputStream());
			} catch (Exception e) {
				// the client has gone
			}
		});
		// A daemon thread, so a leftover server thread never keeps the JVM alive.
		serverThread.setDaemon(true);
		serverThread.start();
		return listener;
	}

	LspClient() throws IOException {
		ServerSocket listener = listen();
		socket = new Socket(listener.getInetAddress(), listener.getLocalPort());
		out = socket.getOutputStream();
		Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
	}

	private void read() {
		try {
			InputStream in = socket.getInputStream();
			for (;;) {
				ByteArrayOutputStream header = new ByteArrayOutputStream();
				// Header bytes are read one at a time up to the blank line, leaving the body
				// unread in the stream.
				while (!header.toString().endsWith("\r\n\r\n")) {
					int c = in.read();
					if (c < 0) {
						return;
					}
					header.write(c);
				}
				// Only Content-Length is used; the regex pulls its digits out of the whole header.
				int length = Integer.parseInt(header.toString().replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
				String message = new String(in.readNBytes(length), LSP.UTF_8);
				received.add(message);
				// Server-initiated applyEdit requests are answered at once with applied true, so a
				// server waiting on that answer is not blocked.
				Matcher edit = Pattern.compile("^\\{\"jsonrpc\":\"2.0\",\"id\":(\\d+),\"method\":\"workspace/applyEdit\"").matcher(message);
				if (edit.find()) {
					send("{\"jsonrpc\":\"2.0\",\"id\":" + edit.group(1) + ",\"result\":{\"applied\":true}}");
				}
			}
		} catch (IOException e) {
			// closed
		}
	}

	/**
	 * Synchronized because the reader thread (applyEdit replies) and the test thread both write,
	 * and a header and its body must not interleave.
	 */
	synchronized void send(String json) {
		try {
			byte[] body = json.getBytes(LSP.UTF_8);
			out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(LSP.UTF_8));
			out.write(body);
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** the first message received holding every fragment; fails after 20 seconds */
	String await(String... fragments) {
		// Polls every 20 ms for up to 20 seconds; an interrupt stops waiting early and leads to
		// the AssertionError.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			for (String message : received) {
				boolean all = true;
				for (String fragment : fragments) {
					all &= message.contains(fragment);
				}
				if (all) {
					return message;
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new AssertionError("No message with " + String.join(", ", fragments) + " in " + received);
	}

	String request(String method, String params) {
		int id = nextId++;
		send("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}");
		return await("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":");
	}

	void notify(String method, String params) {
		send("{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + params + "}");
	}

	/** opens a document and gives its diagnostics */
	String open(String uri, String text) {
		// The text goes through Util.sugarcoatText before being placed between the quotes of the
		// JSON text field.
		notify("textDocument/didOpen", "{\"textDocument\":{\"uri\":\"" + uri + "\",\"languageId\":\"sql\",\"version\":1,\"text\":\""
				+ Util.sugarcoatText(text) + "\"}}");
		// Matching the uri as well keeps diagnostics for another open document from being taken.
		return await("publishDiagnostics", "\"uri\":\"" + uri + "\"");
	}

	static String doc(String uri) {
		return "{\"textDocument\":{\"uri\":\"" + uri + "\"}}";
	}

	static String at(String uri, int line, int character) {
		return "{\"textDocument\":{\"uri\":\"" + uri + "\"},\"position\":{\"line\":" + line + ",\"character\":" + character + "}}";
	}

	public void close() throws IOException {
		// Closing the socket makes the reader's read fail or return -1, which ends that thread.
		socket.close();
	}
}
