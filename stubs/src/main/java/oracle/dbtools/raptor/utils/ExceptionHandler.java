/* Stand-in for the maker's utilities: where unexpected exceptions are reported. */
package oracle.dbtools.raptor.utils;

public abstract class ExceptionHandler {
    private static ExceptionHandler handler = new BasicExceptionHandler();

    public static void setHandler(ExceptionHandler h) {
        handler = h;
    }

    public static void handleException(Throwable t) {
        handler.handle(t);
    }

    protected abstract void handle(Throwable t);
}
