/* Stand-in for the maker's script engine: iterates over the commands of a text. */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.Reader;
import java.util.Iterator;

public class FallbackParserProvider implements Iterator<ISQLCommand> {
    private final Iterator<ISQLCommand> commands;

    public FallbackParserProvider(ScriptRunnerContext ctx, Reader reader) {
        commands = SqlParserProvider.getScriptParserIterator(ctx, reader);
    }

    public boolean hasNext() {
        return commands.hasNext();
    }

    public ISQLCommand next() {
        return commands.next();
    }
}
