/*
 * Runs a language server over a byte stream. A daemon reader thread splits incoming bytes into
 * messages, framed by Content-Length headers or by WebSocket frames once a handshake is seen. It
 * parses each JSON-RPC message, drops cancelled requests from a bounded queue and queues the rest.
 * The calling thread polls that queue and dispatches each method name to a LanguageServer, sending
 * results, notifications and errors through writeClientSafely, which checks that outgoing text
 * parses as JSON before framing it. Server-to-client workspace/applyEdit requests get increasing
 * ids, and fileCreated waits until the reader records an applied result whose id reaches the
 * request's.
 */
package oracle.dbtools.lsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.app.CompletionList;
import oracle.dbtools.lsp.features.CodeAction;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.lsp.features.WorkspaceEdit;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.json.Interpreter;
import oracle.dbtools.parser.json.JsonEarley;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.scripting.Script;
import oracle.dbtools.scripting.ScriptingUtils;
import oracle.dbtools.util.Service;

public class LSP {
  /** Reads header */
  private String readHeader(InputStream client) {
    // Reads one header line up to CRLF and returns it without the terminator. One character of
    // lookahead lets the loop see '\r', consume the following '\n' and stop. A bare CRLF yields
    // "", which nextToken treats as the end of the headers.
    StringBuilder line = new StringBuilder();
    char last = read(client);
    for (;;) {
      char next = read(client);
      if (last == '\r') {
        assert next == '\n';
        break;
      }
      line.append(last);
      last = next;
    }
    return line.toString();
  }

  /** Parses header */
  private int parseHeader(String header) {
    // Returns the value of a Content-Length header, so "Content-Length: 52" gives 52, or -1 for
    // any other header line; a non-numeric tail throws NumberFormatException.
    String contentLength = "Content-Length: ";
    if (header.startsWith(contentLength)) {
      String tail = header.substring(contentLength.length());
      return Integer.parseInt(tail);
    }
    return -1;
  }
  
  /**
   * Reads one byte as a char in the range 0..255. End of stream and IO errors both become
   * EndOfStream, which the reader thread turns into the shutdown marker on the queue.
   */
  private char read(InputStream client) {
    int c;
    try {
      c = client.read();
      // The -1 check must come before the cast, since (char) -1 would become 0xFFFF and look like
      // data.
      if (c == -1) {
        LOG.warning("Stream from client has been closed, throwing kill exception...");
        throw new EndOfStream();
      }
    } catch (IOException e) {
      LOG.log(Level.SEVERE, e.getMessage(), e);
      throw new EndOfStream();
    }
    return (char) c;
  }

  /**
   * Whitespace before the body is skipped and not counted toward byteLength, and the first
   * non-whitespace byte becomes body byte 0. Callers only pass a positive byteLength, since
   * body[0] is always written.
   */
  private String readLength(InputStream client, int byteLength) {
    char next = read(client);
    for (; Character.isWhitespace(next); next = read(client)) {
    }

    // GOTCHA: Since JSON uses multibyte chars, character count does not equal byte count.
    // So the body's bytes are read first, then decoded as UTF-8.
    byte[] body = new byte[byteLength];
    // Casting the char back to byte restores the original byte, because read only returns values
    // 0..255.
    body[0] = (byte) next;
    for (int i = 1; i < byteLength; i++) {
      body[i] = (byte) read(client);
    }
    return new String(body, StandardCharsets.UTF_8);
  }

  // TODO VT: Need careful synchronization
  WebSocket webSocket = null;
  
  /**
   * After a WebSocket upgrade every token comes from unframe. Otherwise headers are read until the
   * blank line, and the result is "Connection: close", the body when Content-Length was positive,
   * or the last Sec-WebSocket-Key line (null if none) when no positive length was seen. For
   * example, "Content-Length: 2", a blank line, then "{}" returns "{}".
   */
  String nextToken(InputStream client) {
    if (webSocket != null) {
      return webSocket.unframe(client);
    }
    int contentLength = -1;
    String lastLine = null;
    for (;;) {
      String line = readHeader(client);
      System.out.println("line=" + line);
      // This header ends reading at once and is passed up as the token, so the reader thread can
      // queue the shutdown marker.
      if("Connection: close".equals(line)) {
        return line;
      }
      if (line.isEmpty()) {
        break;
      }
      // Only the last key line is kept; it becomes the token handed to WebSocket.upgrade.
      if (line.startsWith("Sec-WebSocket-Key")) {
        lastLine = line;
      }
      int maybeLength = parseHeader(line);
      if (maybeLength != -1) {
        contentLength = maybeLength;
      }
    }
    if (0 < contentLength) {
      return readLength(client, contentLength);
    }
    // From here on, every later nextToken and writeClient call goes through WebSocket framing,
    // because both methods check this field first.
    webSocket = new WebSocket(); // TODO VT: The only problem is that it may never be reset
    return lastLine;
  }

  /**
   * Evaluates the token as JSON and copies top-level members into a Message. Names are compared
   * with their quotes, so the match is on "\"method\"". A non-numeric id throws
   * NumberFormatException, which the reader logs before dropping the message. An error keeps only
   * the first message atom, quotes included.
   */
  Message parseMessage(String token) throws IOException {
    System.out.println(" token = " + token);
    Message ret = new Message();
    ret.jsonrpc = token;
    NamedValue tmp = new Interpreter().eval(token);
    List<NamedValue> elements = tmp.composite;
    for (NamedValue el : elements) { // method,params,id,jsonrpc
      if ("\"method\"".equals(el.name)) {
        String name = el.atomic;
        if (name.charAt(0) == '\"' && name.charAt(0) == '\"') {
          // Strips the surrounding quotes, so "\"initialize\"" becomes initialize.
          name = name.substring(1, name.length() - 1);
        }
        ret.method = name;
      }
      if ("\"params\"".equals(el.name)) {
        ret.params = el;
      }
      if ("\"result\"".equals(el.name)) { // responce
        ret.result = el;
      }
      if ("\"id\"".equals(el.name)) {
        ret.id = Integer.parseInt(el.valueString());
      }
      if ("\"error\"".equals(el.name)) { // error messages
        for (NamedValue ell : el.composite) { // message
          if ("\"message\"".equals(ell.name)) {
            ret.error =  ell.atomic;
            break;
          }
        }
      }
    }
    // When the first params member is named id, it overrides the top-level id. For $/cancelRequest
    // with params {"id":7}, ret.id becomes 7, the request to cancel, which is the id peek and
    // hasCancelMethod compare.
    if (ret.params != null && ret.params.composite != null && 0 < ret.params.composite.size()) {
      NamedValue nv = ret.params.composite.get(0);
      if ("\"id\"".equals(nv.name)) {
        ret.id = Integer.parseInt(nv.valueString());
      }
    }
    return ret;
  }

  static Charset UTF_8 = StandardCharsets.UTF_8;
  public final static String cancelResponce = "cancelResponce";

  private void writeClient(OutputStream client, String messageText) {
    if (webSocket != null) {
      try {
        webSocket.writeClient(client, messageText);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      return;
    }

    // Content-Length counts UTF-8 bytes, not chars: {"a":"é"} is 9 chars but 10 bytes.
    byte[] messageBytes = messageText.getBytes(UTF_8);
    String headerText = String.format("Content-Length: %d\r\n\r\n", messageBytes.length);
    byte[] headerBytes = headerText.getBytes(UTF_8); 

    // Lens threads write too, so a message's header and body go out together.
    try {
      synchronized (client) {
        client.write(headerBytes);
        client.write(messageBytes);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Strings beginning with a quote, brace or bracket pass through as already-encoded JSON. "OK"
   * gets quoted to "\"OK\"", while null and "null" both give null. Any other string, or an
   * unlisted type, raises AssertionError.
   */
  String toJson(Object message) {
    if(message == null) {
      return null;
    } else {
      if (message instanceof String && ((String) message).startsWith("\"")) {
        return (String)message;
      } else if (message instanceof String && ((String) message).startsWith("{")) {
        return (String)message;
      } else if (message instanceof String && ((String) message).startsWith("[")) {
        return (String)message;
      } else if (message instanceof String && "OK".equals(message)) {
        return "\"" + message + "\"";
      } else if (message instanceof String && "null".equals(message)) {
        return null;
      } else {
        if (message instanceof Message) {
          return message.toString();
        } else if (message instanceof Jsonable) {
          return ((Jsonable)message).toJson();
        } else if (message instanceof Jsonable[]) {
          Jsonable[] array = (Jsonable[]) message;
          // The pos++ test puts a comma before every element except the first; an empty array
          // gives "[]".
          StringBuilder ret = new StringBuilder("[");
          int pos = 0;
          for (Jsonable elem : array) {
            if (0 < pos++) {
              ret.append(',');
            }
            ret.append(elem.toJson());
          }
          ret.append(']');
          return ret.toString();
        } else {
          throw new AssertionError("VT: Unrecognized message: " + message);
        }
      }
    }
  }

  void respond(OutputStream client, int requestId, Object params) {
    // The cancelResponce sentinel suppresses the response entirely, so nothing is sent for that
    // id.
    if(cancelResponce.equals(params)) {
      LOG.log(Level.INFO, "requestId = " + requestId + "   canceled");
      return;
    }
    if(params instanceof ResponseError) {
      throw new RuntimeException("Errors should be sent using LSP.error(...)");
    }
    String jsonText = toJson(params); 
    // String.format renders a null jsonText as null, so a null result goes out as JSON null;
    // respond(out, 3, "OK") sends {"jsonrpc":"2.0","id":3,"result":"OK"}.
    String messageText = String.format("{\"jsonrpc\":\"2.0\",\"id\":%d,\"result\":%s}", requestId, jsonText);
    System.out.println("sent to client>> " + messageText);
    writeClientSafely(client, requestId, messageText);
  }

  /**
   * The error reaches the user as a window/showMessage notification, and the request is then
   * answered with a null result rather than a JSON-RPC error member.
   */
  void error(OutputStream client, int requestId, ResponseError error) {
    notifyClient(client, "window/showMessage", error);
    respond(client, requestId, null);
  }

  /**
   * Counter for server-to-client request ids, starting at 0. lastAppliedId is written by the
   * reader thread and read by fileCreated on the main thread, which is why it is volatile.
   */
  int requestId = 0;
  volatile int lastAppliedId = -1; // TODO VT: Make a set?

  protected int request(OutputStream client, String method, Object params) {
    String jsonText = toJson(params); 
    // requestId++ formats the current value as the id and then increments it, so the returned
    // requestId - 1 is the id just sent; the first call sends id 0 and returns 0.
    String messageText = String.format("{\"jsonrpc\":\"2.0\",\"id\":%d,\"method\":\"%s\",\"params\":%s}", requestId++, method, jsonText);
    System.out.println("sent to client>> " + messageText);
    writeClientSafely(client, requestId, messageText);
    return requestId - 1;
  }

  public void notifyClient(OutputStream client, String method, Object params) {
    String jsonText = toJson(params); 
    // A notification has no id field, so the client sends no reply.
    String messageText = String.format("{\"jsonrpc\":\"2.0\",\"method\":\"%s\",\"params\":%s}", method, jsonText);
    System.out.println("sent to client>> " + messageText);
    writeClientSafely(client, requestId, messageText);
  }

  /**
   * Parses the whole outgoing text with the JSON Earley grammar from its "top" rule. Text with a
   * syntax error is not written, and an error() is sent in its place. Checks slower than 100 ms
   * are reported on stdout.
   */
  private void writeClientSafely(OutputStream client, int requestId, String messageText) {
    long t1 = System.currentTimeMillis();
    try {
      Parsed target = new Parsed(messageText, LexerToken.parse(messageText), JsonEarley.jsonParser(), "top");
      if (target.getSyntaxError() != null) {
        error(client, requestId, new ResponseError(-5, "Invalid JSON in responce", null));
      } else {
        writeClient(client, messageText);
      }
    } catch (IOException e) {
      error(client, requestId, new ResponseError(-5, e.getMessage(), null));
    }
    long t2 = System.currentTimeMillis();
    if (t1 + 100 < t2) {
      System.out.println("JSON parse time = " + (t2 - t1));
    }
  }

  /**
   * Builds the server through initServer, which may run the init script, and then runs the
   * blocking message loop.
   */
  void connect(InputStream receive, OutputStream send) {
    LanguageServer server = initServer();
    connect(receive, send, server);
  }

  /**
   * Holds at most 10 messages, and put blocks while it is full, so reading from the client pauses
   * until the main loop catches up.
   */
  ArrayBlockingQueue<Message> pending = new ArrayBlockingQueue<>(10);

  /**
   * True when a queued message with the same method has a higher id, for example completion 6
   * waiting while completion 5 is handled.
   */
  boolean hasPendingMethod(String method, int id) {
    for (Message m : pending) {
      if (m.id > id && method.equals(m.method)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when a queued $/cancelRequest names this id.
   */
  boolean hasCancelMethod(int id) {
    for (Message m : pending) {
      if (m.id == id && "$/cancelRequest".equals(m.method)) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("serial")
  void connect(InputStream receive, OutputStream send, LanguageServer server) {
    // Each connection gets a fresh queue. endOfStream is a marker object that the main loop
    // matches with equals to know the input has ended.
    pending = new ArrayBlockingQueue<>(10);
    final Message endOfStream = new Message(); 

    // Message reader
    class MessageReader implements Runnable {
      void peek(Message message) {
        // A cancel removes any queued message with the same id, except -1, before it reaches the
        // main loop. If nothing was removed, the request has already been taken from the queue.
        if("$/cancelRequest".equals(message.method)) {
          if (-1 == message.id) {
            message.id = -1; // TODO VT: Intellij bug
          }
          boolean removed = pending.removeIf((r) -> {return r.id != -1 && r.id == message.id;});
          if (removed) {
            LOG.info(String.format("Cancelled request %d, which had not yet started", message.id));
          } else {
            // TODO VT: Send error(...) back to client?
            LOG.info(String.format("Cannot cancel request %d because it has already started", message.id));
          }
        } else if(message.result != null){
          // TODO VT: Startup race
        }
      }

      /**
       * Puts the shutdown marker on the queue. put blocks while the queue is full, and a false
       * return makes callers keep looping and retry.
       */
      private boolean kill() {
        LOG.info("Read stream has been closed, putting kill message onto queue...");
        try {
          // Tell main thread when to exit
          pending.put(endOfStream);
          return true;
        } catch (Exception e) {
          LOG.log(Level.SEVERE, "Failed to put kill message onto queue, will try again...", e);
          return false;
        }
      }

      /**
       * Control tokens are handled here: close, WebSocket handshake, pong, ignore, pause and close
       * frame. Every other token is parsed as JSON, peeked for cancellation and queued if
       * processable.
       */
      public void run() {
        LOG.info("Placing incoming messages on queue...");
        for (;;) {
          try {
            String token = nextToken(receive);
            // Thanks to &&, the thread returns only after the marker has actually been queued.
            if("Connection: close".equals(token) && kill()) {
              return;
            }
            if(token.startsWith("Sec-WebSocket-Key")) {
              WebSocket.upgrade(token, send);
              continue;
            }
            if(token.equals("pong")) {
              webSocket.pong(send);
              continue;
            }
            if(token.equals("ignore")) {
              continue;
            }
            if(token.equals("ignoreAndPause")) {
              // The pause token makes the reader sleep 50 ms before reading again; an interruption
              // only cuts the sleep short.
              try {
                Thread.sleep(50);
              } catch (InterruptedException e1) {
              }
              continue;
            }
            if(token.equals("closeFrame") && kill()) {
              return;
            }

            Message message = parseMessage(token);
            // A client result whose text starts with {"applied"= answers a workspace/applyEdit
            // request, and its id becomes lastAppliedId, which fileCreated polls.
            if (message.result != null && message.result.valueString().startsWith("{\"applied\"=")) {
              lastAppliedId = message.id;
            }

            peek(message);
            if (message.isProcessable()) {
              pending.put(message);
            }
          } catch (EndOfStream nothing) {
            // TODO VT: Find out the behavior of VT when send crashes
            // Dupliation of code above
            if (kill()) {
              return;
            } else {
              continue;
            }
          } catch (Throwable e) {
            // Any other failure, such as unparseable JSON, is logged and that message is dropped;
            // reading continues.
            LOG.log(Level.SEVERE, e.getMessage(), e);
          }
        }
      }
    }
    Thread reader = new Thread(new MessageReader(), "reader");
    // As a daemon, the reader does not keep the JVM alive after connect returns or throws.
    reader.setDaemon(true);
    reader.start();

    LOG.info("Reading messages from queue...");
    // Set after each handled message. doAsyncWork runs once a 100 ms poll comes back empty, so a
    // burst of three didChange messages triggers a single doAsyncWork after the burst ends.
    boolean hasAsyncWork = false;
    for (;;) {
      Message r = null;
      try {
        r = pending.poll(100, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
        LOG.log(Level.SEVERE, e.getMessage(), e);
        continue;
      }
      
      // Throwing leaves connect. main catches the Throwable, the try-with-resources closes the
      // socket, and the next connection is accepted.
      if (r != null && r.equals(endOfStream)) {
        LOG.warning("Stream from client has been closed, exiting...");
        throw new RuntimeException("VT: exit");
      }

      if (r == null) {
        if (hasAsyncWork) {
          server.doAsyncWork();
          hasAsyncWork = false;
        }
        continue;
      }

      // Messages carrying an error are logged and skipped, and they do not set hasAsyncWork.
      if (r.error != null) {
        LOG.log(Level.SEVERE, r.error);
        continue;
      } else {
        hasAsyncWork = true;
      }

      try {
        // Requests answer with respond or error under r.id. Notifications such as initialized,
        // willSave, didSave and didClose send nothing, while didOpen and didChange publish
        // diagnostics as a notification.
        if (r.method.equals("initialize")) {
          String response = server.initialize(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("initialized")) {
          server.initialized();
        } else if (r.method.equals("shutdown")) {
          LOG.warning("Got shutdown message");
          respond(send, r.id, null);
        } else if (r.method.equals("exit")) {
          LOG.warning("Got exit message, exiting...");
          // Returns normally from connect; the daemon reader is left blocked on the stream until
          // main closes the socket.
          return;
        } else if (r.method.equals("workspace/didChangeWorkspaceFolders")) {
          server.didChangeWorkspaceFolders(r.params);
        } else if (r.method.equals("workspace/didChangeConfiguration")) {
          server.didChangeConfiguration(r.params); // SQL Conn (user, pass, url)
        } else if (r.method.equals("workspace/didChangeWatchedFiles")) {
          server.didChangeWatchedFiles(r.params);
        } else if (r.method.equals("workspace/symbol")) {
          Object response = server.workspaceSymbols(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/documentLink")) { // links PL API doc
          String response = server.documentLink(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/didOpen")) {
          PublishDiagnosticsParams diag = server.didOpenTextDocument(r.params, send);
          notifyClient(send, "textDocument/publishDiagnostics", diag);
        } else if (r.method.equals("textDocument/didChange")) {
          PublishDiagnosticsParams diag = server.didChangeTextDocument(r.params);
          notifyClient(send, "textDocument/publishDiagnostics", diag);
        } else if (r.method.equals("textDocument/willSave")) {
          server.willSaveTextDocument(r.params);
        } else if (r.method.equals("textDocument/willSaveWaitUntil")) { // no straightforward way to cancel? 
          String response = server.willSaveWaitUntilTextDocument(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/didSave")) {
          server.didSaveTextDocument(r.params);
        } else if (r.method.equals("textDocument/didClose")) {
          server.didCloseTextDocument(r.params);
        } else if (r.method.equals("textDocument/completion")) {
          CompletionList response = server.completion(r.params); // cancelable
          respond(send, r.id, response);
        } else if (r.method.equals("completionItem/resolve")) {
          String response = server.resolveCompletionItem(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/hover")) { // takes loooong
          String response = server.hover(r.id, r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/signatureHelp")) {
          String response = server.signatureHelp(r.params); // sig. help for funcs
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/definition")) {
          Object response = server.gotoDefinition(r.params, send);
          // gotoDefinition may return a ResponseError, which goes through error() because respond
          // rejects that type.
          if (response instanceof ResponseError)
            error(send, r.id, (ResponseError) response);
          else
            respond(send, r.id, response);
        } else if (r.method.equals("textDocument/references")) {
          String response = server.findReferences(r.params); // cancelable
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/documentSymbol")) {
          Object response = server.documentSymbol(r.params); // comments are bits of a pain
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/codeAction")) {
          CodeAction response = server.codeAction(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/codeLens")) { // returns lens for any parseable SQL
          Jsonable[] response = server.codeLens(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("codeLens/resolve")) {
          Jsonable response = server.resolveCodeLens(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/prepareRename")) {
          String response = server.prepareRename(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/rename")) {
          WorkspaceEdit response = server.rename(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/formatting")) {
          String response = server.formatting(r.params); // comments are a pain
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/foldingRange")) {
          Jsonable[] response = server.foldingRange(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/colorPresentation")) {
          Jsonable[] response = server.colorPresentation(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/documentColor")) { // cancelable
          Jsonable[] response = server.documentColor(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("textDocument/semanticTokens/full")) {
          Jsonable response = server.semanticTokensFull(r.params);
          respond(send, r.id, response);
        } else if (r.method.equals("workspace/executeCommand")) {
          Object response = server.executeCommand(r.params, send);
  
          // A null or "OK" result both answer "OK" and a ResponseError goes through error(). Any
          // other value is only logged, and no response is sent for that id.
          if(response == null)
            respond(send, r.id, "OK");
          else if(response instanceof ResponseError) {
            error(send, r.id, (ResponseError)response);
          } else if(response instanceof String && "OK".equals(response)) {
            respond(send, r.id, "OK");
          } else {
            LOG.severe(String.format("Unexpected class `%s`", response.getClass()));
          }
        } else if (r.method.equals("$/cancelRequest")) { // no response required
          // The cancellation itself was already applied in peek on the reader thread; here it is
          // only logged.
          LOG.warning("$/cancelRequest r.id=" + r.id);
        } else {
          LOG.warning(String.format("Unrecognized method `%s`", r.method));
          error(send, r.id, new ResponseError(-32002, "Unrecognized method "+r.method, null));
        }
      } catch (Exception e) {
        LOG.log(Level.SEVERE, e.getMessage(), e);
        // Messages with id -1 get no error reply, matching the value peek also treats as having no
        // id.
        if (r.id != -1) {
          error(send, r.id, new ResponseError(-32603, e.getMessage(), null));
        }
      }
    }
  }

  /**
   * Binds the server to this LSP and then runs the optional init script against it.
   */
  protected LanguageServer initServer() {
    LanguageServer server = new LanguageServer(this);
    init(server);
    return server;
  }

  public void createDirectory(OutputStream send, String url) {
    String tmpFileName = "(tmp)";
    // Creates and then deletes a placeholder file named (tmp) under url. Each step is a
    // workspace/applyEdit request that must be reported applied within about two seconds, or the
    // method logs and stops.
    int rid = request(send, "workspace/applyEdit", '{' + 
      "\"edit\": {" + 
        "\"documentChanges\":[{" + 
          "\"kind\":\"create\"," + 
          "\"uri\":\"" + url + "/" + tmpFileName + "\"" +
        "}]" +
      "}" +
    "}");
    if (!fileCreated(rid)) {
      LOG.severe("Failed to create " + url + "/" + tmpFileName);
      return;
    }
    rid = request(send, "workspace/applyEdit", '{' + 
      "\"edit\": {" + 
        "\"documentChanges\":[{" + 
          "\"kind\":\"delete\"," + 
          "\"uri\":\"" + url + "/" + tmpFileName + "\"" +
        "}]" +
      "}" +
    "}");
    if (!fileCreated(rid)) {
      LOG.severe("Failed to delete " + url + "/" + tmpFileName);
      return;
    }
  }

  // TODO VT: tabsize
  public void sendResultSet(OutputStream send, String url, String content) {
    createFile(send, url, content);
  }

  Range zero = new Range(new Position(0, 0), new Position(999999, 0));

  public void createFile(OutputStream send, String url, String content) {
    // The content is inserted only after the client reports the create as applied, so the edit
    // targets an existing document.
    int rid = request(send, "workspace/applyEdit", '{' + 
      "\"edit\": {" + 
        "\"documentChanges\":[{" + 
          "\"kind\":\"create\"," + 
          "\"uri\":\"" + url + "\"" +
        "}]" +
      "}" +
    '}');

    if (!fileCreated(rid)) {
      LOG.severe("Failed to create " + url);
      return;
    }
    documentInsert(zero, send, url, content);
  }

  void documentInsert(Range pos, OutputStream send, String url, String content) {
    // A null version means the edit is not tied to a document version. The content is escaped with
    // Util.sugarcoatText, and the request's result is not awaited.
    request(send, "workspace/applyEdit", '{' + 
    "\"edit\": {" + 
      "\"documentChanges\":[{" + 
        "\"textDocument\":{\"uri\":\"" + url + "\",\"version\":null}," +
        "\"edits\":[{\"range\":" + pos.toJson() + ",\"newText\":\"" + Util.sugarcoatText(content) + "\"}]" +
      '}' +
    "]}}");
  }

  public void documentInsert(Range pos1, Range pos2, OutputStream send, String uri, String content1, String content2) {
    // Both edits go in one applyEdit request. content1 and content2 are inserted without escaping,
    // so callers must pass text already escaped for a JSON string.
    request(send, "workspace/applyEdit", '{' + 
    "\"edit\": {" + 
      "\"documentChanges\":[{" + 
        "\"textDocument\":{\"uri\":\"" + uri + "\",\"version\":null}," + 
        "\"edits\":[{" + 
          "\"range\":" + pos1.toJson() + ",\"newText\":\"" + content1 + '"' +
        '}' +
        ',' + '{' +
          "\"range\":" + pos2.toJson() + ",\"newText\":\"" + content2 + '"' +
        "}" +
        "]" +
      '}' + 
      "]}" +
    '}');
  }

  void documentBump(OutputStream send, String uri, BackgroundParser parser) {
    // Locates the last character of the parser text. Position takes line - 1, and columns are
    // offsets from lineStart. If text is "ab\t" and lineStart is 0, start is column 2 and end is
    // column 3, which covers the tab.
    int line = parser.charPos2LineNo1(parser.text.length() - 1);
    int lineStart = parser.lineNo2CharPos1(line);
    Position start = new Position(line - 1, parser.text.length() - 1 - lineStart);
    Position end = new Position(line - 1, parser.text.length() - lineStart);
    Range range = null;
    String bump = "\t";
    // A trailing tab is replaced with "", which removes it. Otherwise a tab is inserted at column
    // 0 of Position line, the same line value without the minus one.
    if(parser.text.endsWith(bump)) {
      range = new Range(start, end);
      bump = "";
    } else {
      range = new Range(new Position(line, 0), new Position(line, 0));
    }
    request(send, "workspace/applyEdit", 
      "{\"edit\": {" +
        "\"documentChanges\":[{" +
          "\"textDocument\":{\"uri\":" + uri + ",\"version\": null},"+
          "\"edits\":[" +
            "{" +
              "\"range\":" + range.toJson() + "," +
              "\"newText\":\"" + Util.sugarcoatText(bump) + "\"" +
            "}" +
          "]" +
        "}]" +
      "}}");
  }

  /**
   * Polls 20 times at 100 ms, about two seconds, and succeeds once lastAppliedId reaches rid.
   * Because ids only increase, a later applied response also satisfies an earlier rid.
   * Interruptions are ignored.
   */
  private boolean fileCreated(int rid) {
    for (int i = 0; i < 20; ++i) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
      if (rid <= lastAppliedId) {
        return true;
      }
    }
    return false;
  }

  public static Logger LOG = Logger.getLogger("main");

  /** Indicates the client has closed output stream, stop server */  
  @SuppressWarnings("serial")
  static class EndOfStream extends RuntimeException {
  }

  private class RealClient {
    OutputStream send;
    RealClient(OutputStream send) {
      this.send = send;
    }
  }

  /**
   * Default port, replaced when main gets exactly one argument.
   */
  static int port = 6011;

  /**
   * Exactly one argument is parsed as the port; any other count keeps the default. Connections are
   * served one at a time on this thread, each until connect ends. Catching Throwable keeps the
   * accept loop running after a failed session.
   */
  public static void main(String[] args) throws Exception {
    String input = null;
    if (1 == args.length) {
      input = args[0];
    }
    if (input != null) {
      port = Integer.parseInt(input);
    }
    // Only clients on this machine may connect: the protocol has no authentication
    ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    for ( ;; ) {
      try {
        System.out.println("Listening port# " + port);
        Socket connection = socket.accept();
        try (connection) {
          new LSP().connect(connection.getInputStream(), connection.getOutputStream());
        }
      } catch (Throwable tri) {
        System.err.println("Error handling request: " + tri.getMessage());
      }
    }
  }
  
  /**
   * The dbtools.lsp.init property names a directory when it ends in a slash or backslash, with
   * init.js appended, and otherwise the script path itself. Without the property a missing init.js
   * is ignored, but with it a missing file raises AssertionError, which is logged. The script runs
   * with the server bound as "server".
   */
  protected void init(LanguageServer server) {
    try {
      String content = null;
      String filename = "init.js";
      String m = System.getProperty("dbtools.lsp.init");
      if (m != null) {
        if(m.endsWith("/") || m.endsWith("\\"))
          filename = m + filename;
        else
          filename = m;

      }
      try {
        content = Service.readFile(filename);
      } catch(IOException e2) {
        if(m != null) {
          throw new AssertionError(filename + " not found");
        }
      }
      if(content == null)
        return;
  
      Script s = new Script();
      s.setExtension("js");
      s.setScript(content);
      Map<String,Object> map = new HashMap<String, Object>();
      map.put("server", server);
      ScriptingUtils.runScript(s, map);
    } catch(AssertionError e) {
      LOG.log(Level.SEVERE, e.getMessage(), e);
    } catch(Exception e) {
      e.printStackTrace();
      LOG.log(Level.SEVERE, e.getMessage(), e);
    }
  }
}
