package oracle.dbtools.raptor.console.impl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jline.reader.impl.history.DefaultHistory;

import oracle.dbtools.raptor.console.HighlighterService;
import oracle.dbtools.raptor.console.HistoryItem;
import oracle.dbtools.raptor.console.HistoryService;

/**
 * The reader's history: each command read with its audit (duration and success)
 */
public class SqlclHistory extends DefaultHistory implements HistoryService {
  private final List<Item> items = new ArrayList<>();
  private boolean disabled;
  private boolean selectFails = true;
  private int limit = 100;

  private static class Item implements HistoryItem {
    final UUID uuid = UUID.randomUUID();
    final String line;
    final long timeMillis;
    long durationMillis;
    boolean failed;

    Item(String line, long timeMillis) {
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
      return failed;
    }
  }

  public void highlighterService(HighlighterService highlighter) {
  }

  @Override
  public void add(Instant time, String line) {
    if (disabled) {
      return;
    }
    super.add(time, line);
    items.add(new Item(line, time.toEpochMilli()));
    while (items.size() > limit) {
      items.remove(0);
    }
  }

  @Override
  public List<HistoryItem> items() {
    return new ArrayList<>(items);
  }

  @Override
  public HistoryItem getPendingItem() {
    return items.isEmpty() ? null : items.get(items.size() - 1);
  }

  @Override
  public void addAudit(UUID uuid, long durationMillis, boolean successful) {
    for (Item item : items) {
      if (item.uuid.equals(uuid)) {
        item.durationMillis = durationMillis;
        item.failed = !successful;
        if (!successful && !selectFails) {
          items.remove(item);
        }
        return;
      }
    }
  }

  @Override
  public void clear() {
    items.clear();
    purgeQuietly();
  }

  private void purgeQuietly() {
    try {
      purge();
    } catch (java.io.IOException e) {
      // nothing kept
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
  public int getLimit() {
    return limit;
  }

  @Override
  public void setLimit(int limit) {
    this.limit = limit;
  }

  @Override
  public void saveHistory() {
    try {
      save();
    } catch (java.io.IOException e) {
      // the history is lost
    }
  }
}
