/* Stand-in for the maker's utilities: reports an exception on standard error. */
package oracle.dbtools.raptor.utils;

public class BasicExceptionHandler extends ExceptionHandler {
    protected void handle(Throwable t) {
        System.err.println(t.getMessage() != null ? t.getMessage() : t.toString());
    }
}
