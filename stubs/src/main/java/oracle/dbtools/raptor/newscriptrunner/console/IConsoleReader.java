/* Stand-in for the maker's script engine: the console as commands reach it. */
package oracle.dbtools.raptor.newscriptrunner.console;

public interface IConsoleReader {
    void setPrompt(String prompt);

    void setRedit(boolean on);

    void pauseReader(boolean pause);

    int getWidth();

    int getHeight();

    void forceRedraw(boolean draw);
}
