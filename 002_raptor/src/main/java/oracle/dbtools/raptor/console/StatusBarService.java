package oracle.dbtools.raptor.console;

import java.util.List;

/**
 * The status line under the prompt, showing the chosen components
 */
public interface StatusBarService {
  void register(StatusBarComponent component);

  /** The components that can be shown, by name */
  List<StatusBarComponent> getComponents();

  /** The components shown, by name */
  List<String> getShown();

  void add(String name);

  void remove(String name);

  /**
   * The names setToDefault brings back as the shown components.
   */
  void setDefaultComponents(List<String> names);

  void setToDefault();

  boolean isEnabled();

  void setEnabled(boolean enabled);

  void refresh(boolean force);
}
