/* Stand-in for the maker's script engine: a command refused at this restriction level (-R) or above. */
package oracle.dbtools.raptor.newscriptrunner.restricted;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Restricted {
    enum Level {
        R0, R1, R2, R3, R4;

        public int getLevel() {
            return ordinal();
        }
    }

    Level level();
}
