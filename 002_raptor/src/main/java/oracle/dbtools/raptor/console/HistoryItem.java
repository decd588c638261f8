package oracle.dbtools.raptor.console;

import java.util.UUID;

/**
 * A command in the console history, with how long it ran and whether it succeeded
 */
public interface HistoryItem {
  /**
   * Identifies the item, as addAudit in HistoryService refers to it.
   */
  UUID uuid();

  String line();

  long timeMillis();

  long durationMillis();

  boolean failed();
}
