/* Stand-in for the maker's script engine: a console that can clear its screen (to "top" or "bottom"). */
package oracle.dbtools.raptor.newscriptrunner.console;

import java.io.IOException;

public interface IConsoleClearScreen extends IConsoleReader {
    void doClearScreen(String position) throws IOException;
}
