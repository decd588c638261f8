package oracle.dbtools.raptor.console;

import java.util.List;
import java.util.UUID;

/**
 * The console history as the client's commands see it
 */
public interface HistoryService {
  /** The entries, oldest first */
  List<HistoryItem> items();

  /** The command being run, whose audit is still to come */
  HistoryItem getPendingItem();

  /**
   * Completes the audit of the item with this uuid: how long it ran and whether it succeeded.
   */
  void addAudit(UUID uuid, long durationMillis, boolean successful);

  void clear();

  boolean isDisabled();

  void setDisabled(boolean disabled);

  /** Whether failed commands are kept */
  void setSelectFails(boolean selectFails);

  /** Commands (by their first word) that are not kept */
  List<String> getBlacklist();

  void setBlacklist(List<String> commands);

  int getLimit();

  void setLimit(int limit);

  void saveHistory();
}
