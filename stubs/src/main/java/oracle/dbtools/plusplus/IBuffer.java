/* Stand-in for the maker's buffer type: the SQL buffer's lines, numbered from 1, with a current line. */
package oracle.dbtools.plusplus;

public interface IBuffer {
    /** the buffer holding the last SQL statement, which the editing commands work on */
    IBuffer getBufferSafe();

    void clear();

    void add(String line);

    void addAtIndex(int index, String line);

    int size();

    int linesInBuffer();

    String getLine(int line);

    int getCurrentLine();

    /** makes the line current and gives it as listed */
    String setCurrentLine(int line);

    void replace(int line, String text);

    /** removes the line; the line after it, or the new last line, becomes current */
    void delete(int line);

    /** adds text after the current line and gives it as listed */
    String input(String text);

    void startEditingAfterHistory();
}
