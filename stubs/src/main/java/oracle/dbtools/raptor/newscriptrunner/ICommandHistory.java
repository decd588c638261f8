/* Stand-in for the maker's script engine: told of each command run, for the console history. */
package oracle.dbtools.raptor.newscriptrunner;

public interface ICommandHistory {
    void saveCommand(ISQLCommand cmd);

    void allowFailures(boolean value);
}
