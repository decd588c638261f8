/*
 * Looks up the client's message texts by key in a resource bundle.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline.editor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The client's messages, from Messages.properties beside this class
 */
public class Messages {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages");

  public static String getString(String key) {
    try {
      return BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // A missing key comes back as !key! instead of an exception, and HelpCmd uses that form to
      // spot unknown topics.
      return '!' + key + '!';
    }
  }
}
