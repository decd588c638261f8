package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the commands in this package, from Messages.properties beside this class
 */
public class Messages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.raptor.newscriptrunner.commands.Messages");

	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
