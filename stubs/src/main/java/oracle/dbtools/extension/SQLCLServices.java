/* Stand-in for the maker's extension registry: services found through java.util.ServiceLoader (none ship). */
package oracle.dbtools.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class SQLCLServices {
    /** an extension: registers its commands */
    public interface Service {
        String getName();

        void register();
    }

    private static final SQLCLServices instance = new SQLCLServices();
    private final List<Service> registered = new ArrayList<>();

    public static SQLCLServices getInstance() {
        return instance;
    }

    public void registerServices() {
        for (Service s : ServiceLoader.load(Service.class)) {
            s.register();
            registered.add(s);
        }
    }

    public List<Service> getServices() {
        return registered;
    }
}
