package oracle.dbtools.raptor.console;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.SortedMap;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.console.impl.SqlclConsole;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The console service
 */
public interface ConsoleService extends Closeable {

  /**
   * The screen position, used for instance for {@link ConsoleService#clearScreen(ClearScreenPosition)}
   */
  enum ClearScreenPosition {
    /**
     * Only two positions exist; clearScreen() without an argument uses TOP, and the default can be
     * changed through setDefaultClearScreenPosition.
     */
    TOP, BOTTOM;
  }

  /** The bell style. */
  enum BellStyle {
    /**
     * OFF silences the bell, VISIBLE flashes instead of sounding, AUDIBLE rings the terminal bell;
     * the order of constants is not relied on here.
     */
    OFF, VISIBLE, AUDIBLE;
  }

  /** The key map type. */
  enum KeyMapType {
    /** Corresponds to the emacs key map. */
    EMACS,
    /**
     * Corresponds to the vi command key map after hitting the escape key while editing.
     * <p>
     * In vi command mode keystrokes will be interpreted as Vi commands rather than the familiar
     * editing assumption that keystrokes correspond to input characters in the file.
     * </p>
     */
    VI_COMMAND,
    /**
     * Corresponds to the vi insert key map after hitting the escape key while editing.
     * <p>
     * While in insert mode keystrokes are input characters in the file.
     * </p>
     */
    VI_INSERT,
    /**
     * Corresponds to the {@link #VI_COMMAND vi command key map} while in delete mode during a vi
     * visual selection.
     */
    VISUAL;
  }

  /**
   * The alternate editor.
   */
  enum Editor {
    /**
     * Selects which key bindings an alternate editor uses; EMACS and VI map onto the EMACS and
     * VI_* entries of KeyMapType.
     */
    EMACS,
    VI;
  }

  /**
   * Represents a command, either a single command or a multi-line command.
   *
   */
  interface Command {

    /**
     * Returns the line of the command in the original form as entered.
     * <p>
     * This includes an escape character for the last line is multi-line.
     * </p>
     *
     * @return The line
     */
    String line();

    /**
     * Returns the line of the command is a completed form.
     * <p>
     * This means, multi-lines command will not include "~" escape characters.
     * </p>
     *
     * @return The line
     */
    String completedLine();

    /**
     * Returns the multi-line lines of this command.
     *
     * @return The multi-line lines or an empty list
     */
    List<String> multiLine();

    /**
     * Returns the words of the command.
     *
     * @return The words
     */
    List<String> words();

    /**
     * This method is called after a command has been executed.
     *
     * @param durationMillis The execution duration, in milli-seconds
     * @param successful     {@code true} if the command succeeded, {@code false} if it failed
     *                       with an error.
     */
    void onComplete(long durationMillis, boolean successful);
  }

  /**
   * A builder for the console service
   */
  interface Builder {

    /**
     * Specify the name.
     *
     * @param name The name
     * @return This same builder
     */
    Builder name(String name);

    /**
     * Specify the streams to use for input and output.
     * <p>
     * console will use it's default if {@code null} arguments are passed.
     * </p>
     *
     * @param inputStream  The input stream
     * @param outputStream The output stream
     * @return This same builder
     */
    Builder streams(InputStream inputStream, OutputStream outputStream);

    /**
     * Creates a new console according to the previously configured settings.
     *
     * @return The console
     */
    ConsoleService build();
  }

  /**
   * Creates a new builder for a console
   *
   * @return The builder
   */
  static Builder builder() {
    // The builder is always the SqlclConsole implementation, so every console created through this
    // interface shares that implementation's defaults for null streams.
    return new SqlclConsole.SqlclConsoleBuilder();
  }

  /**
   * Reads a command.
   *
   * @return The command
   */
  Command readCommand();

  /**
   * Reads a command.
   *
   * @param mask The character to use for displaying the input instead of input characters.
   *             {@code null} is allowed.
   * @return The command
   */
  Command readCommand(Character mask);

  /**
   * Reads a command displaying the given prompt.
   *
   * @param prompt The prompt
   * @return The command
   */
  Command readCommand(String prompt);

  /**
   * Reads a command displaying the given prompt
   *
   * @param prompt The prompt
   * @param mask   The character to use for displaying the input instead of input characters.
   *               {@code null} is allowed.
   * @return The command
   */
  Command readCommand(String prompt, Character mask);

  /**
   * Reads a command displaying the given prompt and initializes the line.
   *
   * @param prompt      The prompt
   * @param initialLine The initial line
   * @return The command
   */
  Command readCommand(String prompt, String initialLine);

  /**
   * Reads a command displaying the given prompt and initializes the line.
   *
   * @param prompt      The prompt
   * @param mask        The character to use for displaying the input instead of input characters.
   *                    {@code null} is allowed.
   * @param initialLine The initial line
   * @return The command
   */
  Command readCommand(String prompt, Character mask, String initialLine);

  /**
   * Reads a command, excluding it from history.
   *
   * @return The command
   */
  String readInput();

  /**
   * Reads a command, excluding it from history.
   *
   * @param mask The character to use for displaying the input instead of input characters.
   *             {@code null} is allowed.
   * @return The command
   */
  String readInput(Character mask);

  /**
   * Reads a command displaying the given prompt, excluding it from history.
   *
   * @param prompt The prompt
   * @return The command
   */
  String readInput(String prompt);

  /**
   * Reads a command displaying the given prompt, excluding it from history.
   *
   * @param prompt The prompt
   * @param mask   The character to use for displaying the input instead of input characters.
   *               {@code null} is allowed.
   * @return The command
   */
  String readInput(String prompt, Character mask);

  /**
   * Reads a command displaying the given prompt and initializes the line, excluding it from
   * history.
   *
   * @param prompt      The prompt
   * @param initialLine The initial line
   * @return The command
   */
  String readInput(String prompt, String initialLine);

  /**
   * Reads a command displaying the given prompt and initializes the line, excluding it from
   * history.
   *
   * @param prompt      The prompt
   * @param mask        The character to use for displaying the input instead of input characters.
   *                    {@code null} is allowed.
   * @param initialLine The initial line
   * @return The command
   */
  String readInput(String prompt, Character mask, String initialLine);

  /**
   * Whether the console runs in an interactive session.
   *
   * @return {@code true} if so, {@code false} otherwise
   */
  boolean interactive();

  /**
   * A piped or redirected input, returns {@code null} if there is no such input
   *
   * @return The piped input
   */
  String readPiped();

  /**
   * Returns the history service
   *
   * @return The history service
   */
  HistoryService getHistoryService();

  /**
   * Returns the highlighter service
   *
   * @return The highlighter service
   */
  HighlighterService getHighlighterService();

  /**
   * Returns the status bar service
   *
   * @return The status bar service
   */
  StatusBarService getStatusBarService();

  /**
   * Sets the interrupt handler. The runnable is invoked on user interrupt (usually by pressing
   * CTRL+C).
   *
   * @param interruptHandler The interrupt handler
   */
  void setInterruptHandler(Runnable interruptHandler);

  /**
   * Sets the script runner context
   * @param scriptRunnerContext The script runner context
   */
  void setScriptRunnerContext(ScriptRunnerContext scriptRunnerContext);

  /**
   * Sets the buffer
   * @param buffer The buffer
   */
  void setBuffer(IBuffer buffer);

  /**
   * Registers a status bar component
   * @param component The component
   */
  void registerStatusBarComponent(StatusBarComponent component);

  /**
   * Clears the console screen. {@link ClearScreenPosition#TOP} will be assumed as position.
   *
   * @return {@code true} if a clear was performed successfully, {@code false} otherwise.
   */
  boolean clearScreen();

  /**
   * Clears the console screen and moves the cursor now wanted.
   *
   * @param position The preferred position for the cursor right after clearing the screen.
   * @return {@code true} if a clear was performed successfully, {@code false} otherwise.
   */
  boolean clearScreen(ClearScreenPosition position);

  /**
   * Pauses the given console if it is paused.
   *
   * @param pause {@code true} in order to pause the console, {@code false} in order to resume. The
   *               console must have been paused for this flag to have an effect.
   */
  void pause(boolean pause);

  /**
   * Whether the console is pausable.
   *
   * @return {@code true} if so, {@code false} otherwise.
   */
  boolean canPause();

  /**
   * Returns the current width of this console. A non positive width may be returned if the width
   * information is unavailable or not known yet.
   *
   * @return The width
   */
  int getWidth();

  /**
   * Returns the current height of this console. A non positive height may be returned if the height
   * information is unavailable or not known yet.
   *
   * @return The height
   */
  int getHeight();

  /**
   * Returns the default alternate editor
   *
   * @return The default editor
   */
  Editor getDefaultEditor();

  /**
   * Sets the default alternate editor
   *
   * @param editor The default editor
   */
  void setDefaultEditor(Editor editor);

  /**
   * Returns the default screen position for clearing the screen
   *
   * @return The default clear screen position
   */
  ClearScreenPosition getDefaultClearScreenPosition();

  /**
   * Sets the default screen position for clearing the screen
   *
   * @param clearScreenPosition The default clear screen position
   */
  void setDefaultClearScreenPosition(ClearScreenPosition clearScreenPosition);

  /**
   * Returns a map of the key bindings for the current key map
   *
   * @param keyMapType The key map type
   * @return The map with the key bindings, the set of keys is sorted
   */
  SortedMap<String, String> getKeyMapHelp(KeyMapType keyMapType);

  /**
   * Returns the bell style
   *
   * @return The bell style
   */
  BellStyle getBellStyle();

  /**
   * Sets the bell style
   *
   * @param bellStyle The bell style
   */
  void setBellStyle(BellStyle bellStyle);

  /**
   * Returns whether event expansion is disabled
   *
   * @return {@code true} if event expansion is disabled, {@code false} otherwise.
   */
  boolean isEventExpansionDisabled();

  /**
   * Sets whether event expansion is disabled
   *
   * @param eventExpansionDisabled {@code true} in order to disable event expansion, {@code false}
   *                         other wise.
   */
  void setEventExpansionDisabled(boolean eventExpansionDisabled);
}
