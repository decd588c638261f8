package oracle.dbtools.raptor.console;

/**
 * The highlighter service
 */
public interface HighlighterService {

  /** An input type, differentiating the kind of input. */
  enum InputType {
      /**
       * DEFAULT covers any input not classified as one of the other kinds; each constant has its
       * own colour and style settings that reset(InputType) restores.
       */
      DEFAULT,
      COMMENT,
      STRING,
      NUMBER,
      PUNCTUATION,
      KEYWORD,
      IDENTIFIER
  }

  /** A terminal color, differentiating the kind of color. */
  enum TerminalColor {
      /**
       * Only these eight basic colours can be set; a null colour from the getters means the
       * terminal default is used rather than any of these.
       */
      RED,
      BLUE,
      BLACK,
      CYAN,
      GREEN,
      MAGENTA,
      WHITE,
      YELLOW
  }

  /**
   * Styles the given input
   *
   * @param inputType The input type
   * @param input     The input to style
   * @return The styles input
   */
  String styleText(InputType inputType, String input);

  /**
   * Hightlights the given text
   *
   * @param input The text to higlight
   * @return The highlighted text
   */
  String hightlightText(String input);

  /**
   * Whether highlighting is enabled
   *
   * @return {@code true} if so, <code>false</code> otherwise.
   */
  boolean isEnabled();

  /**
   * Sets whether highlighting is enabled
   *
   * @param enabled <code>true</code> if so, <code>false</code> otherwise.
   */
  void setEnabled(boolean enabled);

  /**
   * Returns the foreground color for the given input type or <code>null</code> it the default color
   * is used instead.
   *
   * @param inputType The input type
   * @return The foreground color, may be <code>null</code>
   */
  TerminalColor getForegroundColor(InputType inputType);

  /**
   * Returns the background color for the given input type or <code>null</code> it the default color
   * is used instead.
   *
   * @param inputType The input type
   * @return The background color, may be <code>null</code>
   */
  TerminalColor getBackgroundColor(InputType inputType);

  /**
   * Returns whether the default bold style should be applied to the given input type.
   *
   * @param inputType The input type
   * @return <code>true</code> if so, <code>false</code> otherwise
   */
  boolean isBold(InputType inputType);

  /**
   * Returns whether the default underline style should be applied to the given input type.
   *
   * @param inputType The input type
   * @return <code>true</code> if so, <code>false</code> otherwise
   */
  boolean isUnderline(InputType inputType);

  /**
   * Returns whether the default inverse style should be applied to the given input type.
   *
   * @param inputType The input type
   * @return <code>true</code> if so, <code>false</code> otherwise
   */
  boolean isInverse(InputType inputType);

  /**
   * Sets the foreground color for the given input,
   *
   * @param inputType The input type
   */
  void setForegroundColor(InputType inputType, TerminalColor terminalColor);

  /**
   * Sets the background color for the given input,
   *
   * @param inputType The input type
   */
  void setBackgroundColor(InputType inputType, TerminalColor terminalColor);

  /**
   * Sets the style for the given input
   *
   * @param inputType The input type
   * @param bold      Whether bold should be applied
   */
  void setBold(InputType inputType, boolean bold);

  /**
   * Sets the style for the given input
   *
   * @param inputType The input type
   * @param inverse   Whether inverse should be applied
   */
  void setInverse(InputType inputType, boolean inverse);

  /**
   * Sets the style for the given input
   *
   * @param inputType The input type
   * @param underline Whether underline should be applied
   */
  void setUnderline(InputType inputType, boolean underline);

  /**
   * Resets the foreground color to the default foreground color for this input type.
   *
   * @param inputType The input type
   */
  void resetForegroundColor(InputType inputType);

  /**
   * Resets the background color to the default background color for this input type.
   *
   * @param inputType The input type
   */
  void resetBackgroundColor(InputType inputType);

  /**
   * Resets the bold style to the default bold style for this input type.
   *
   * @param inputType The input type
   */
  void resetBold(InputType inputType);

  /**
   * Resets the underline style to the default underline style for this input type.
   *
   * @param inputType The input type
   */
  void resetUnderline(InputType inputType);

  /**
   * Resets the inverse style to the default inverse style for this input type.
   *
   * @param inputType The input type
   */
  void resetInverse(InputType inputType);

  /**
   * Resets this input type to the default.
   *
   * @param inputType The input type
   */
  void reset(InputType inputType);

  /** Resets all input types to the default. */
  void reset();
}
