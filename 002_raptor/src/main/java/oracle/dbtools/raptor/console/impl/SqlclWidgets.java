package oracle.dbtools.raptor.console.impl;

import org.jline.reader.LineReader;

/**
 * The console's own widgets, as the key maps name them
 */
public class SqlclWidgets {
  public static final String COLLECT_GARBAGE = "cl-collect-garbage";
  private final SqlclConsole console;

  public SqlclWidgets(SqlclConsole console) {
    this.console = console;
    // Returns true so the reader carries on editing after the collection.
    console.getReader().getWidgets().put(COLLECT_GARBAGE, () -> {
      Runtime.getRuntime().gc();
      return true;
    });
  }

  /** Whether the line being edited runs over several lines */
  public boolean isEditing() {
    LineReader reader = console.getReader();
    // Only an embedded new line counts; a long line that merely wraps does not.
    return reader.getBuffer().toString().contains("\n");
  }
}
