/*
 * Serves both JLine, which calls highlight as the line is typed, and the console's style settings
 * through HighlighterService. inputType maps each lexer token to an input type, and that type's
 * Style in styles becomes a JLine style. The setters edit the Style objects in styles, so changes
 * show on the next highlight. The reset methods restore values from DEFAULTS, which is only copied
 * from, never edited.
 */
package oracle.dbtools.raptor.console.impl;

import java.util.EnumMap;
import java.util.Map;

import org.jline.reader.Highlighter;
import org.jline.reader.LineReader;
import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.raptor.console.HighlighterService;

/**
 * Highlights input as it is typed: keywords of the SQL grammar, identifiers, strings, numbers,
 * comments and punctuation, each in its own colour and style
 */
public class SqlclHighlighter implements Highlighter, HighlighterService {
  /**
   * Template styles; styles gets copies of them, so changes made per instance never alter these.
   */
  private static final Map<InputType, Style> DEFAULTS = new EnumMap<>(InputType.class);

  static {
    DEFAULTS.put(InputType.DEFAULT, new Style(null, null, false));
    DEFAULTS.put(InputType.COMMENT, new Style(TerminalColor.GREEN, null, false));
    DEFAULTS.put(InputType.STRING, new Style(TerminalColor.YELLOW, null, false));
    DEFAULTS.put(InputType.NUMBER, new Style(TerminalColor.MAGENTA, null, false));
    DEFAULTS.put(InputType.PUNCTUATION, new Style(TerminalColor.WHITE, null, false));
    DEFAULTS.put(InputType.KEYWORD, new Style(TerminalColor.CYAN, null, true));
    DEFAULTS.put(InputType.IDENTIFIER, new Style(null, null, false));
  }

  /** Colours and styles of one input type */
  private static class Style {
    TerminalColor foreground;
    TerminalColor background;
    boolean bold;
    boolean underline;
    /**
     * The constructor leaves underline and inverse unset, so they are false in every default.
     */
    boolean inverse;

    Style(TerminalColor foreground, TerminalColor background, boolean bold) {
      this.foreground = foreground;
      this.background = background;
      this.bold = bold;
    }

    /**
     * Copies every field, so a reset style shares nothing with its template.
     */
    Style copy() {
      Style ret = new Style(foreground, background, bold);
      ret.underline = underline;
      ret.inverse = inverse;
      return ret;
    }

    /**
     * AttributedStyle is immutable, so each step builds a new one from DEFAULT. A null colour
     * leaves the terminal's own.
     */
    AttributedStyle attributed() {
      AttributedStyle ret = AttributedStyle.DEFAULT;
      if (foreground != null) {
        ret = ret.foreground(color(foreground));
      }
      if (background != null) {
        ret = ret.background(color(background));
      }
      ret = bold ? ret.bold() : ret;
      ret = underline ? ret.underline() : ret;
      return inverse ? ret.inverse() : ret;
    }

    static int color(TerminalColor c) {
      switch (c) {
      case RED: return AttributedStyle.RED;
      case BLUE: return AttributedStyle.BLUE;
      case BLACK: return AttributedStyle.BLACK;
      case CYAN: return AttributedStyle.CYAN;
      case GREEN: return AttributedStyle.GREEN;
      case MAGENTA: return AttributedStyle.MAGENTA;
      case WHITE: return AttributedStyle.WHITE;
      // YELLOW and any other colour end up here.
      default: return AttributedStyle.YELLOW;
      }
    }
  }

  private final Map<InputType, Style> styles = new EnumMap<>(InputType.class);
  private boolean enabled = true;

  public SqlclHighlighter() {
    reset();
  }

  /** The input type of a token: keywords are the SQL grammar's keyword terminals */
  static InputType inputType(LexerToken t) {
    // Comments and strings, including INCOMPLETE tokens, map directly; any type not listed is
    // DEFAULT.
    switch (t.type) {
    case LINE_COMMENT:
    case COMMENT:
      return InputType.COMMENT;
    case QUOTED_STRING:
    case DQUOTED_STRING:
    case INCOMPLETE:
      return InputType.STRING;
    case DIGITS:
      return InputType.NUMBER;
    case OPERATION:
      return InputType.PUNCTUATION;
    case IDENTIFIER:
      // An identifier is a keyword when the grammar has a terminal of its upper-case text in
      // quotes, so "from" is checked as 'FROM'.
      return SqlEarley.partialRecognizer().symbolIndexes.containsKey("'" + t.content.toUpperCase() + "'") ? InputType.KEYWORD
          : InputType.IDENTIFIER;
    default:
      return InputType.DEFAULT;
    }
  }

  @Override
  public AttributedString highlight(LineReader reader, String buffer) {
    // When disabled, the buffer is shown unstyled.
    return enabled ? highlight(buffer) : new AttributedString(buffer);
  }

  private AttributedString highlight(String input) {
    AttributedStringBuilder sb = new AttributedStringBuilder();
    for (LexerToken t : ParseUtil.tokenize(input)) {
      // Each token's text is appended with its type's current style, in token order.
      sb.styled(styles.get(inputType(t)).attributed(), t.content);
    }
    return sb.toAttributedString();
  }

  @Override
  public String styleText(InputType inputType, String input) {
    // Styles any text with one type's current style and renders it as ANSI escapes.
    return new AttributedString(input, styles.get(inputType).attributed()).toAnsi();
  }

  @Override
  public String hightlightText(String input) {
    return highlight(input).toAnsi();
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public TerminalColor getForegroundColor(InputType inputType) {
    return styles.get(inputType).foreground;
  }

  @Override
  public TerminalColor getBackgroundColor(InputType inputType) {
    return styles.get(inputType).background;
  }

  @Override
  public boolean isBold(InputType inputType) {
    return styles.get(inputType).bold;
  }

  @Override
  public boolean isUnderline(InputType inputType) {
    return styles.get(inputType).underline;
  }

  @Override
  public boolean isInverse(InputType inputType) {
    return styles.get(inputType).inverse;
  }

  @Override
  public void setForegroundColor(InputType inputType, TerminalColor terminalColor) {
    // Changes the type's Style in place, taking effect on the next highlight.
    styles.get(inputType).foreground = terminalColor;
  }

  @Override
  public void setBackgroundColor(InputType inputType, TerminalColor terminalColor) {
    styles.get(inputType).background = terminalColor;
  }

  @Override
  public void setBold(InputType inputType, boolean bold) {
    styles.get(inputType).bold = bold;
  }

  @Override
  public void setInverse(InputType inputType, boolean inverse) {
    styles.get(inputType).inverse = inverse;
  }

  @Override
  public void setUnderline(InputType inputType, boolean underline) {
    styles.get(inputType).underline = underline;
  }

  @Override
  public void resetForegroundColor(InputType inputType) {
    // Single-attribute resets copy one value from DEFAULTS and leave the type's other attributes
    // as they are.
    styles.get(inputType).foreground = DEFAULTS.get(inputType).foreground;
  }

  @Override
  public void resetBackgroundColor(InputType inputType) {
    styles.get(inputType).background = DEFAULTS.get(inputType).background;
  }

  @Override
  public void resetBold(InputType inputType) {
    styles.get(inputType).bold = DEFAULTS.get(inputType).bold;
  }

  @Override
  public void resetUnderline(InputType inputType) {
    // No default sets underline or inverse, so resetting them means false.
    styles.get(inputType).underline = false;
  }

  @Override
  public void resetInverse(InputType inputType) {
    styles.get(inputType).inverse = false;
  }

  @Override
  public void reset(InputType inputType) {
    // A fresh copy, so later setters on this type never reach DEFAULTS.
    styles.put(inputType, DEFAULTS.get(inputType).copy());
  }

  @Override
  public void reset() {
    // The constructor calls this to fill styles with a copy for each InputType constant.
    for (InputType t : InputType.values()) {
      reset(t);
    }
  }
}
