package oracle.dbtools.raptor.console;

import org.jline.utils.AttributedString;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * One part of the status bar
 */
public interface StatusBarComponent {
  /**
   * What a component writes into
   */
  interface Context {
    void append(AttributedString text);

    ScriptRunnerContext getScriptRunnerContext();
  }

  String getName();

  String getDescription();

  /**
   * Writes this component's current text into the bar through context.append.
   */
  void update(Context context);
}
