package oracle.dbtools.raptor.console.impl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A line of help for each widget the key maps bind, from KeyMapHelp.properties
 */
public class KeyMapHelp {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.console.impl.KeyMapHelp");

  public static String getString(String tag) {
    try {
      return BUNDLE.getString(tag);
    } catch (MissingResourceException e) {
      // A widget without a help line shows its tag, with dashes turned into spaces.
      return tag.replace('-', ' ');
    }
  }
}
