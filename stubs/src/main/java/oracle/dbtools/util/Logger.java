/* Stand-in for the maker's logging helper, handing on to java.util.logging. */
package oracle.dbtools.util;

import java.util.logging.Level;

public class Logger {
    public static void info(Class<?> c, Throwable t) {
        java.util.logging.Logger.getLogger(c.getName()).log(Level.INFO, t.getMessage(), t);
    }
}
