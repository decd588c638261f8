/*
 * Keeps the console's command history in memory for the reader and appends each change as a row to
 * a log file, so that a later load can rebuild it. add() filters a command, writes the rows of
 * earlier commands and makes the new one pending. The command runner then reports the outcome
 * through addAudit(), which queues the row in unwritten until saveHistory() or the next add()
 * appends it. load() replays the log and keeps only the newest limit entries.
 */
package oracle.dbtools.raptor.console.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jline.reader.LineReader;
import org.jline.reader.impl.history.DefaultHistory;
import org.jline.utils.Log;

import oracle.dbtools.raptor.console.HighlighterService;
import oracle.dbtools.raptor.console.HistoryItem;
import oracle.dbtools.raptor.console.HistoryService;

/**
 * The reader's history, each command with its audit (duration and success), kept through
 * HistoryLogs in the file LineReader.HISTORY_FILE names (else ~/.sqlcl/history.log), migrated once
 * from an old history.xml. An audited command's row is appended when the next command is kept or the
 * history is saved, once however many statements it held; HISTORY CLEAR appends removals.
 */
public class SqlclHistory extends DefaultHistory implements HistoryService {
  private final HistoryLogs logs = new HistoryLogs();
  /**
   * The kept commands, oldest first, trimmed from the front to at most limit entries; only these
   * can be audited.
   */
  private final List<Item> items = new ArrayList<>();
  /**
   * Rows waiting to be appended to the log; an item sits here at most once, however often it is
   * audited.
   */
  private final List<Item> unwritten = new ArrayList<>();
  private LineReader reader;
  /**
   * The last kept command, waiting for its audit; add() resets it on every call.
   */
  private Item pending;
  /**
   * While set, add() skips the blacklist and records no item, so lines that load() replays or that
   * are purged are not logged again.
   */
  private boolean loading;
  private boolean disabled;
  /**
   * When false, a command that failed is dropped from the history instead of being logged.
   */
  private boolean selectFails = true;
  private int limit = 100;
  private List<String> blacklist = new ArrayList<>();

  /**
   * One object serves as both the history entry shown to callers and the log row written for it.
   */
  private static class Item implements HistoryItem, HistoryLogs.LogRow {
    final UUID uuid;
    final String line;
    final long timeMillis;
    long durationMillis;
    HistoryLogs.LogRowStatus status = HistoryLogs.LogRowStatus.SUCCEEDED;

    Item(UUID uuid, String line, long timeMillis) {
      this.uuid = uuid;
      this.line = line;
      this.timeMillis = timeMillis;
    }

    public UUID uuid() {
      return uuid;
    }

    public String line() {
      return line;
    }

    public long timeMillis() {
      return timeMillis;
    }

    public long durationMillis() {
      return durationMillis;
    }

    public boolean failed() {
      return status == HistoryLogs.LogRowStatus.FAILED;
    }

    public HistoryLogs.LogRowStatus status() {
      return status;
    }
  }

  public void highlighterService(HighlighterService highlighter) {
  }

  /** The history file */
  Path file() {
    // The reader's HISTORY_FILE variable wins; before attach(), or without that variable, the file
    // lies under the user's home directory.
    Object name = reader == null ? null : reader.getVariable(LineReader.HISTORY_FILE);
    return name != null ? Paths.get(name.toString()) : Paths.get(System.getProperty("user.home"), ".sqlcl", "history.log");
  }

  @Override
  public void attach(LineReader reader) {
    this.reader = reader;
    super.attach(reader);
  }

  @Override
  public void load() throws IOException {
    Path file = file();
    if (file.getParent() != null) {
      Files.createDirectories(file.getParent());
    }
    logs.migrate(file);
    List<Item> read = new ArrayList<>();
    logs.read(file, row -> {
      // A later row with the same UUID replaces the earlier one, and a REMOVED row deletes it:
      // rows A, B, A(removed) leave only B.
      read.removeIf(item -> item.uuid.equals(row.uuid()));
      if (row.status() != HistoryLogs.LogRowStatus.REMOVED) {
        Item item = new Item(row.uuid(), row.line(), row.timeMillis());
        item.durationMillis = row.durationMillis();
        item.status = row.status();
        read.add(item);
      }
    });
    loading = true;
    try {
      // Only the newest limit rows are kept: 250 rows with limit 100 keep rows 150 to 249.
      // Negative times are clamped to the epoch.
      for (Item item : read.subList(Math.max(0, read.size() - limit), read.size())) {
        super.add(Instant.ofEpochMilli(Math.max(0, item.timeMillis)), item.line);
        items.add(item);
      }
    } finally {
      loading = false;
    }
  }

  @Override
  public void save() throws IOException {
    if (!unwritten.isEmpty()) {
      // The queue is copied and emptied before the write, so each row is handed to the log once.
      List<Item> rows = new ArrayList<>(unwritten);
      unwritten.clear();
      logs.write(file(), rows.stream().map(i -> (HistoryLogs.LogRow) i).iterator());
    }
  }

  @Override
  public void add(Instant time, String line) {
    // a command that is not kept has no entry to audit
    pending = null;
    // Only the first word is checked, lowercased: "  Connect hr" tests "connect". Lines replayed
    // while loading skip the check.
    if (disabled || !loading && blacklist.contains(line.trim().split("\\s+")[0].toLowerCase())) {
      return;
    }
    super.add(time, line);
    // a repeat of the last command is not kept again, as the reader ignores duplicates
    if (!loading && (items.isEmpty() || !items.get(items.size() - 1).line.equals(line))) {
      // Appends the audited rows of earlier commands before a new command becomes pending.
      saveHistory();
      pending = new Item(UUID.randomUUID(), line, time.toEpochMilli());
      items.add(pending);
      // Drops the oldest entries: the 101st command with limit 100 removes the first.
      while (items.size() > limit) {
        items.remove(0);
      }
    }
  }

  @Override
  public List<HistoryItem> items() {
    return new ArrayList<>(items);
  }

  @Override
  public HistoryItem getPendingItem() {
    return pending;
  }

  @Override
  public void addAudit(UUID uuid, long durationMillis, boolean successful) {
    // Only a command still in items can be audited; an unknown UUID is ignored.
    for (Item item : items) {
      if (item.uuid.equals(uuid)) {
        item.durationMillis = durationMillis;
        item.status = successful ? HistoryLogs.LogRowStatus.SUCCEEDED : HistoryLogs.LogRowStatus.FAILED;
        // Removed first, so a command holding several statements, audited once per statement, is
        // queued just once with its last outcome.
        unwritten.remove(item);
        // With selectFails off, a failed command leaves the history and is never queued for the
        // log.
        if (!successful && !selectFails) {
          items.remove(item);
        } else {
          unwritten.add(item);
        }
        return;
      }
    }
  }

  @Override
  public void clear() {
    // Each entry gets a REMOVED row with its UUID, and load() then drops that entry.
    for (Item item : items) {
      Item removed = new Item(item.uuid, item.line, item.timeMillis);
      removed.status = HistoryLogs.LogRowStatus.REMOVED;
      unwritten.add(removed);
    }
    items.clear();
    // Appends the removal rows, and any queued audits, before the reader's own history is purged.
    saveHistory();
    loading = true;
    try {
      super.purge();
    } catch (IOException e) {
      Log.warn("history not cleared", e);
    } finally {
      loading = false;
    }
  }

  @Override
  public boolean isDisabled() {
    return disabled;
  }

  @Override
  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  @Override
  public void setSelectFails(boolean selectFails) {
    this.selectFails = selectFails;
  }

  @Override
  public List<String> getBlacklist() {
    return blacklist;
  }

  @Override
  public void setBlacklist(List<String> commands) {
    blacklist = new ArrayList<>(commands);
  }

  @Override
  public int getLimit() {
    return limit;
  }

  @Override
  public void setLimit(int limit) {
    this.limit = limit;
    // Lowering the limit drops the oldest entries at once; the file keeps them, and load() cuts
    // them to the limit again.
    while (items.size() > limit) {
      items.remove(0);
    }
  }

  @Override
  public void saveHistory() {
    try {
      save();
    } catch (IOException e) {
      Log.warn("history not saved", e);
    }
  }
}
