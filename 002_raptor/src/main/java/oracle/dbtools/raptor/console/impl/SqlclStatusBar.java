/*
 * Draws a one-line status bar from named components, each of which appends its text through a
 * Context that the bar supplies. Components are registered under their names in registration
 * order. The shown list picks which components appear and in what order, and add(), remove() and
 * setToDefault() change it. Each change calls refresh(), which redraws only when the bar is
 * enabled and the console is interactive. The built-in components read the console's reader and
 * the context's current connection each time text() runs.
 */
package oracle.dbtools.raptor.console.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.Status;

import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.console.StatusBarService;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.commands.editor.Pwd;

/**
 * The status line (jline Status) showing the chosen components, separated by " | "
 */
public class SqlclStatusBar implements StatusBarService {
  /** The context property holding the console */
  public static final String CONSOLE = "sqlcl.console";
  private final SqlclConsole console;
  private final ScriptRunnerContext context;
  /**
   * Keyed by name, so registering a second component with the same name replaces the first and
   * keeps its place.
   */
  private final Map<String, StatusBarComponent> components = new LinkedHashMap<>();
  /**
   * The names shown, in display order; add() never repeats one.
   */
  private final List<String> shown = new ArrayList<>();
  /**
   * The names that setToDefault() copies into shown.
   */
  private List<String> defaults = new ArrayList<>();
  private boolean enabled;

  public SqlclStatusBar(SqlclConsole console, ScriptRunnerContext context) {
    this.console = console;
    this.context = context;
    // the console settings commands reach the console through the context
    context.putProperty(CONSOLE, console);
    register(new Pwd());
    register(component("editmode", "The editing mode of the console",
        () -> console.getDefaultEditor().toString().toLowerCase()));
    register(component("linecol", "The line and column of the cursor", () -> {
      // Line and column are 1-based: for "ab\ncd" with the cursor at 5, the text before it splits
      // into 2 lines and the column is 5 - 2 = 3. With no new line, lastIndexOf gives -1, so "abc"
      // with the cursor at 3 reads 1:4. The -1 split limit counts a trailing new line as a started
      // line.
      String before = console.getReader().getBuffer().substring(0, console.getReader().getBuffer().cursor());
      return (before.split("\n", -1).length) + ":" + (before.length() - before.lastIndexOf('\n'));
    }));
    register(component("username", "The user connected", () -> {
      Connection conn = context.getCurrentConnection();
      try {
        // A closed or missing connection, or a metadata error, reads "not connected".
        return conn == null || conn.isClosed() ? "not connected" : conn.getMetaData().getUserName();
      } catch (SQLException e) {
        return "not connected";
      }
    }));
    register(component("dbid", "The database connected to", () -> {
      Object url = context.getProperty("script.runner.connection.url");
      // Shows the URL without the thin-driver prefix, so "jdbc:oracle:thin:@//dbhost:1521/svc"
      // shows "//dbhost:1521/svc"; empty when not connected.
      return context.getCurrentConnection() == null || url == null ? "" : url.toString().replaceFirst("^jdbc:oracle:thin:@", "");
    }));
  }

  /**
   * Wraps a name, description and text supplier as a component whose update appends the supplier's
   * plain, unstyled text.
   */
  private static StatusBarComponent component(String name, String description, java.util.function.Supplier<String> text) {
    return new StatusBarComponent() {
      public String getName() {
        return name;
      }

      public String getDescription() {
        return description;
      }

      public void update(Context c) {
        c.append(new AttributedString(text.get()));
      }
    };
  }

  @Override
  public void register(StatusBarComponent component) {
    components.put(component.getName(), component);
  }

  @Override
  public List<StatusBarComponent> getComponents() {
    return new ArrayList<>(components.values());
  }

  @Override
  public List<String> getShown() {
    return new ArrayList<>(shown);
  }

  @Override
  public void add(String name) {
    // Only registered names may be shown; adding one that is already shown just refreshes.
    if (!components.containsKey(name)) {
      throw new IllegalArgumentException(name);
    }
    if (!shown.contains(name)) {
      shown.add(name);
    }
    refresh(false);
  }

  @Override
  public void remove(String name) {
    // Throws for a name that is not shown.
    if (!shown.remove(name)) {
      throw new IllegalArgumentException(name);
    }
    refresh(false);
  }

  @Override
  public void setDefaultComponents(List<String> names) {
    defaults = new ArrayList<>(names);
  }

  @Override
  public void setToDefault() {
    shown.clear();
    shown.addAll(defaults);
    refresh(false);
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    // Hides the status already on screen, since refresh() draws nothing once the bar is disabled.
    if (!enabled && console.getReader().getTerminal() != null) {
      Status.getExistingStatus(console.getReader().getTerminal()).ifPresent(Status::hide);
    }
    refresh(false);
  }

  /** The status line's text */
  public AttributedString text() {
    AttributedStringBuilder line = new AttributedStringBuilder();
    for (String name : shown) {
      // The separator is skipped while nothing has been written yet, so an empty first component
      // (dbid when not connected) gets no separator after it.
      if (line.length() > 0) {
        line.append(" | ");
      }
      components.get(name).update(new StatusBarComponent.Context() {
        public void append(AttributedString text) {
          line.append(text);
        }

        public ScriptRunnerContext getScriptRunnerContext() {
          return context;
        }
      });
    }
    return line.toAttributedString();
  }

  @Override
  public void refresh(boolean force) {
    if (enabled && console.interactive()) {
      // When the terminal gives no status, nothing is drawn.
      Status status = Status.getStatus(console.getReader().getTerminal());
      if (status != null) {
        if (force) {
          // after a cleared screen every character is drawn again, the scroll region left as it is
          status.update(List.of(new AttributedString("")));
        }
        status.update(List.of(text()));
      }
    }
  }
}
