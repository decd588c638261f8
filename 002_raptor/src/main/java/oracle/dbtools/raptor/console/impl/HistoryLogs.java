/*
 * Stores command history as a plain text log with one colon-separated record per line, and
 * converts an older XML history file into that format. write appends encoded rows, read decodes
 * each line and passes a LogRow to a LogConsumer, and migrate fills a new log from the XML file
 * through doMigrate. encode matches decode and escape matches unescape, so a row written by write
 * comes back from read with the same fields. Rows are immutable anonymous objects made by
 * createLogRow.
 */
package oracle.dbtools.raptor.console.impl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A simplistic history file implementation
 *
 */
public class HistoryLogs {

  public interface LogConsumer {
    void consume(LogRow logRow);
  }

  /**
   * A timeMillis below zero marks an unknown time: encode writes an empty field for it and decode
   * turns that empty field back into -1.
   */
  public interface LogRow {
    UUID uuid();

    long timeMillis();

    long durationMillis();

    LogRowStatus status();

    String line();
  }

  /**
   * Stored as the one-letter codes S, F and R; decode reads any other code as FAILED.
   */
  public enum LogRowStatus {
    SUCCEEDED, FAILED, REMOVED;
  }

  /**
   * Migrates a history.xml file from sqlcl/sqlplus to a new history.log file
   *
   * @param fileToWrite The log file to write
   * @throws IOException On I/O errors
   */
  public void migrate(Path fileToWrite) throws IOException {
    // Migration only runs when the target log is missing, so an existing log is never overwritten
    // and a log that already exists blocks later migration.
    if (!Files.exists(fileToWrite)) {
      Path oldHistoryFile = Paths.get(System.getProperty("user.home"), ".sqlplus",
          "history.xml");
      if (Files.exists(oldHistoryFile)) {
        try {
          doMigrate(oldHistoryFile, fileToWrite);
        } catch (IOException | RuntimeException e) {
          // no partial log is kept, so a later start migrates again
          Files.deleteIfExists(fileToWrite);
          throw new IOException("Cannot migrate " + oldHistoryFile, e);
        }
      }
    }
  }

  /**
   * Reads a history log file
   *
   * @param fileToRead The file to read
   * @param consumer   The consumer to read each log row by
   * @throws IOException On I/O errors
   */
  public void read(Path fileToRead, LogConsumer consumer) throws IOException {
    if (Files.exists(fileToRead)) {
      // Files.newBufferedReader decodes as UTF-8, the same charset doMigrate writes with.
      try (BufferedReader reader = Files.newBufferedReader(fileToRead)) {
        reader.lines().forEach(e -> decode(e, consumer));
      }
    }
  }

  /**
   * Writes the given logs into a history log file
   *
   * @param fileToWrite The log file to write
   * @param logs        An iterator containing the logs
   * @throws IOException On I/O errors
   */
  public void write(Path fileToWrite, Iterator<LogRow> logs) throws IOException {
    // APPEND with CREATE adds rows after any existing content, creating the file on first use.
    try (BufferedWriter writer = Files.newBufferedWriter(fileToWrite.toAbsolutePath(),
        StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE)) {
      while (logs.hasNext()) {
        LogRow row = logs.next();
        writer.write(encode(row) + "\n");
      }
    }
  }

  private void decode(String line, LogConsumer consumer) {
    // The limit of 5 keeps any ':' inside the command text in the last token. For example
    // "id:1000:12:S:select a:b" gives five tokens, the last being "select a:b".
    String[] tokens = line.split(":", 5);
    if (tokens.length != 5) {
      // invalid line, drop
      return;
    }
    UUID uuid = UUID.fromString(tokens[0]);
    // An empty time field, as encode writes for a negative time, decodes to -1.
    long logTimeMillis = tokens[1].isEmpty() ? -1 : Long.parseLong(tokens[1]);
    long durationMillis = Long.parseLong(tokens[2]);
    LogRowStatus status;
    switch (tokens[3]) {
    case "S":
      status = LogRowStatus.SUCCEEDED;
      break;
    case "R":
      status = LogRowStatus.REMOVED;
      break;
    default:
      status = LogRowStatus.FAILED;
    }
    String lineData = unescape(tokens[4]);
    consumer.consume(createLogRow(uuid, logTimeMillis, durationMillis, status, lineData));
  }

  /**
   * Produces uuid:time:duration:status:line. For example a FAILED row with time -1, duration 12
   * and line "a" newline "b" becomes "<uuid>::12:F:a\nb", with the newline written as backslash
   * and n so the record stays on one line.
   */
  private String encode(LogRow row) {
    StringBuilder b = new StringBuilder();
    b.append(row.uuid().toString());
    b.append(':');
    if (row.timeMillis() >= 0) {
      b.append(Long.toString(row.timeMillis()));
    }
    b.append(':');
    b.append(Long.toString(row.durationMillis()));
    b.append(':');
    char code;
    switch (row.status()) {
    case SUCCEEDED:
      code = 'S';
      break;
    case REMOVED:
      code = 'R';
      break;
    default:
      code = 'F';
    }
    b.append(code);
    b.append(':');
    b.append(escape(row.line()));
    return b.toString();
  }

  /**
   * Backslashes are doubled so unescape can tell an escaped CR or LF from a literal backslash
   * followed by r or n. Colons need no escaping because the line is always the last field.
   */
  private String escape(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '\r':
        sb.append('\\');
        sb.append('r');
        break;
      case '\n':
        sb.append('\\');
        sb.append('n');
        break;
      case '\\':
        sb.append('\\');
        sb.append('\\');
        break;
      default:
        sb.append(c);
        break;
      }
    }
    return sb.toString();
  }

  private String unescape(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '\\':
        // The character after a backslash is consumed here, so "\\" gives one backslash and "\n" a
        // newline; any other escaped character is kept as is.
        c = s.charAt(++i);
        switch (c) {
        case 'r':
          sb.append('\r');
          break;
        case 'n':
          sb.append('\n');
          break;
        default:
          sb.append(c);
        }
        break;
      default:
        sb.append(c);
        break;
      }
    }
    return sb.toString();
  }

  private void doMigrate(Path fileToRead, Path fileToWrite) throws IOException {
    // FileWriter truncates; a failed migration leaves an empty or partial log, which migrate
    // deletes. Both files are UTF-8, as read reads the log.
    try (Writer writer = new FileWriter(fileToWrite.toFile(), StandardCharsets.UTF_8)) {
      try (Reader reader = new FileReader(fileToRead.toFile(), StandardCharsets.UTF_8)) {
        DOMParser parser = new DOMParser();
        // Whitespace-only text nodes are dropped, so the child lists walked below hold only
        // elements.
        parser.setPreserveWhitespace(false);
        // external entities are never resolved
        parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        try {
          parser.parse(reader);
        } catch (SAXException e) {
          throw new IOException(e);
        }

        // Timestamps that do not match this pattern fall back to the current time in
        // getMillisFromTimeStamp.
        DateFormat dateFormat = new SimpleDateFormat("d MMM y-h.m");

        XMLDocument xd = parser.getDocument();
        // Only the children of the document's top-level nodes are searched, so historyItem
        // elements must sit directly under the root element; the name match ignores case.
        NodeList nl2 = xd.getChildNodes();
        for (int i = 0; i < nl2.getLength(); i++) {
          Node n1 = nl2.item(i);
          NodeList nl = n1.getChildNodes();
          for (int j = 0; j < nl.getLength(); j++) {
            Node n = nl.item(j);
            String nodeName = n.getNodeName();
            if (nodeName.equalsIgnoreCase("historyItem")) {
              logFileEntryFromXMLNode(writer, n, dateFormat);
            }
          }
        }
      }

      writer.flush();
    }
  }

  /**
   * Elements missing from an item keep their defaults: empty line, time 0, duration 0 and success.
   * Each item gets a new random UUID, because the XML file has none.
   */
  private void logFileEntryFromXMLNode(Writer writer, Node parentNode, DateFormat dateFormat) throws IOException {
    String line = "";
    long timeMillis = 0;
    long durationMillis = 0;
    boolean failed = false;
    NodeList nl = parentNode.getChildNodes();
    for (int i = 0; i < nl.getLength(); ++i) {
      Node n = nl.item(i);
      switch (n.getNodeName()) {
      case "original":
        line = Objects.toString(getTextFromXMLNode(n), "");
        break;
      case "timestamp":
        timeMillis = getMillisFromTimeStamp(getTextFromXMLNode(n), dateFormat);
        break;
      case "timing":
        // An empty timing element reads as 0; a non-numeric one throws and aborts the whole
        // migration.
        durationMillis = Long.parseLong(Objects.toString(getTextFromXMLNode(n), "0"));
        break;
      case "failure":
        // Anything other than the text "true", ignoring case, including a missing value, counts as
        // success.
        failed = Boolean.parseBoolean(getTextFromXMLNode(n));
        break;
      case "timesUsed":
        // no need for this information
        break;
      default:
        // skip
      }
    }

    LogRow row = createLogRow(UUID.randomUUID(), timeMillis, durationMillis,
        failed ? LogRowStatus.FAILED : LogRowStatus.SUCCEEDED, line);
    writer.write(encode(row) + '\n');
  }

  private long getMillisFromTimeStamp(String historyTimestamp, DateFormat dateFormat) {
    Instant timestamp;
    try {
      timestamp = dateFormat.parse(Objects.toString(historyTimestamp, "")).toInstant();
    } catch (ParseException e) {
      timestamp = Instant.now();
    }
    return timestamp.toEpochMilli();
  }

  /**
   * Only a Text node that is the first child is read; an empty element or one starting with
   * another node type gives null, which callers replace with a default.
   */
  private String getTextFromXMLNode(Node n) {
    String elmntText = null;
    Node n1 = n.getFirstChild();
    if (n1 instanceof Text) {
      Text t = (Text) n1;
      elmntText = t.getTextContent();
    }
    return elmntText;
  }

  private LogRow createLogRow(UUID uuid, long timeMillis, long durationMillis, LogRowStatus status, String line) {
    return new LogRow() {
      @Override
      public UUID uuid() {
        return uuid;
      }

      @Override
      public long timeMillis() {
        return timeMillis;
      }

      @Override
      public long durationMillis() {
        return durationMillis;
      }

      @Override
      public LogRowStatus status() {
        return status;
      }

      @Override
      public String line() {
        return line;
      }
    };
  }
}
