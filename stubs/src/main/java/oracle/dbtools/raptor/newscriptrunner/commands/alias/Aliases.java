/* Stand-in for the maker's command aliases: there are none to keep, so saving writes nothing. */
package oracle.dbtools.raptor.newscriptrunner.commands.alias;

public class Aliases {
    private static final Aliases instance = new Aliases();

    public static Aliases getInstance() {
        return instance;
    }

    public void save() {
    }
}
