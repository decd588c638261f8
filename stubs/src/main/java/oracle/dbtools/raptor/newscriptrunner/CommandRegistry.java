/* Stand-in for the maker's script engine: the listeners registered for each command subtype, and for all commands. */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandRegistry {
    static final Map<SQLCommand.StmtSubType, List<CommandListener>> listeners = new ConcurrentHashMap<>();
    static final List<CommandListener> forAll = new CopyOnWriteArrayList<>();

    private static CommandListener create(Class<? extends CommandListener> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(c.getName(), e);
        }
    }

    public static void addListener(Class<? extends CommandListener> c, SQLCommand.StmtSubType subType) {
        listeners.computeIfAbsent(subType, s -> new CopyOnWriteArrayList<>()).add(create(c));
    }

    public static void addForAllStmtsListener(Class<? extends CommandListener> c, SQLCommand.StmtSubType notUsed) {
        forAll.add(create(c));
    }

    public static void removeListener(SQLCommand.StmtSubType subType) {
        listeners.remove(subType);
    }

    /** the subtype's listeners, then those for all commands */
    static List<CommandListener> listenersFor(SQLCommand.StmtSubType subType) {
        List<CommandListener> ret = new ArrayList<>(listeners.getOrDefault(subType, List.of()));
        ret.addAll(forAll);
        return ret;
    }
}
