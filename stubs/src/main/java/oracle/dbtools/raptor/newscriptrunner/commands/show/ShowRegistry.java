/* Stand-in for the maker's script engine: the SHOW topics, by alias. */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ShowRegistry {
    private static final Map<String, IShowCommand> topics = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public static void register(Class<? extends IShowCommand> c) {
        try {
            IShowCommand show = c.getDeclaredConstructor().newInstance();
            for (String alias : show.getShowAliases())
                topics.put(alias, show);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(c.getName(), e);
        }
    }

    public static IShowCommand get(String alias) {
        return topics.get(alias);
    }

    /** each topic once, for SHOW ALL */
    public static List<IShowCommand> all() {
        List<IShowCommand> ret = new ArrayList<>();
        for (IShowCommand show : topics.values())
            if (!ret.contains(show))
                ret.add(show);
        return ret;
    }
}
